/*
 * Walks a fresh install from the language list to PIN setup: after the first language choice it
 * taps through whatever intro and premium screens appear until the lock-type screen shows.
 * SetupKit then sets PIN 1234 and checks that the next start asks for it and rejects 9999.
 */
package com.cyrivia.applock

import com.cyrivia.applock.screen.language.LanguageActivity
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
        SetupKit.setPinAndUnlockNextStart(host, "1234", wrong = "9999")
    }
}
