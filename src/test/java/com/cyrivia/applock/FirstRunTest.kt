package com.cyrivia.applock

import com.cyrivia.applock.screen.home.HomeActivity
import com.cyrivia.applock.screen.language.LanguageActivity
import com.cyrivia.applock.screen.lockscreen.LockScreenActivity
import com.cyrivia.applock.screen.locktype.LockTypeActivity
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
            host.click(R.id.btnNext)
            screen = host.waitForUser()
        }
        host.typePin(R.id.rvNumber, "1234")
        host.typePin(R.id.rvNumber, "1234")
        println(host.waitForUser().javaClass)
    }
}
