/*
 * Checks the launch path: the splash screen must start MainActivity, and MainActivity, built from
 * that same intent, must show a "Total : " storage summary line.
 */
package com.cyvelia.computerfilemanager

import com.cyvelia.computerfilemanager.activities.SplashActivity
import com.cyvelia.computerfilemanager.activities.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeStartTest {

    @Before
    fun setUp() {
        TestEnv.setUp()
        // One 2048-byte image, so storage holds at least one file when the summary is computed.
        TestEnv.file("DCIM/Camera/photo.jpg", 2048)
    }

    @Test
    fun launcherOpensHomeWithStorageSummary() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Drains the queued main-looper tasks first, so the texts are read only after that work
        // has run.
        ShadowLooper.idleMainLooper()
        val texts = TestEnv.visibleTexts(main)
        assertTrue(texts.toString(), texts.any { it.startsWith("Total : ") })
    }
}
