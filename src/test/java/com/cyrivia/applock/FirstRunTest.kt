package com.cyrivia.applock

import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
import com.cyrivia.applock.screen.premium.PremiumActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @Test
    fun freshInstallSetsAPinThenTheNextStartAsksForIt() {
        val host = AppHost()
        assertEquals(LanguageActivity::class.java, host.start().javaClass)
        host.typePin(R.id.rvLanguage, "1")
        host.click(R.id.tvNext)
        var screen = host.waitForUser()
        while (screen !is LockTypeActivity) {
            if (screen is PremiumActivity) host.click(R.id.btnBack) else host.click(R.id.btnNextPage, R.id.btnNext)
            screen = host.waitForUser()
        }
        host.click(R.id.btnSwitchType)   // the setup opens on the pattern
        host.typePin(R.id.rvNumber, "1234")
        host.typePin(R.id.rvNumber, "1234")
        host.waitForUser()
        assertEquals(LockScreenActivity::class.java, host.restart().javaClass)
        host.typePin(R.id.rvNumber, "9999")
        assertEquals(LockScreenActivity::class.java, host.current.javaClass)
        host.typePin(R.id.rvNumber, "1234")
        assertEquals(HomeActivity::class.java, host.waitForUser().javaClass)
    }
}
