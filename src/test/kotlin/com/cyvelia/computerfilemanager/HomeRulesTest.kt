/*
 * Checks the plain rules behind the Home screen: size texts, the storage bucket a drive's total is
 * rounded to, which installers count as trusted, and how many minutes the daily notification
 * waits. The wait test sets the local time by choosing the default time zone's offset, and
 * restores the zone afterwards.
 */
package com.cyvelia.computerfilemanager

import com.cyvelia.computerfilemanager.utils.dialogs.formatFileSize
import com.cyvelia.computerfilemanager.utils.dialogs.getMinutesToScheduledTime
import com.cyvelia.computerfilemanager.utils.dialogs.isInstalledFromTrustedStore
import com.cyvelia.computerfilemanager.utils.dialogs.roundToStorageBucket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/** The rules the Home screen's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {

    private val kb = 1024.0
    private val gb = kb * kb * kb

    @Test
    fun sizesShowInTheLargestUnitAboveOneWithoutATrailingZero() {
        assertEquals("512 Byte", formatFileSize(512.0))
        assertEquals("1024 Byte", formatFileSize(kb))
        assertEquals("2 KB", formatFileSize(2 * kb))
        // 1.5 MB keeps its one decimal, while whole values like 2 KB drop it.
        assertEquals("1.5 MB", formatFileSize(1.5 * kb * kb))
        assertEquals("100 GB", formatFileSize(100 * gb))
        // 10.26 GB shows one decimal, rounded to 10.3.
        assertEquals("10.3 GB", formatFileSize(10.26 * gb))
    }

    @Test
    fun storageTotalsRoundUpToTheNextPowerOfTwoGigabytesInKilobytes() {
        // Results are in kilobytes, hence / kb; even 0 gets the smallest bucket, 2 GB.
        assertEquals(2 * gb / kb, roundToStorageBucket(0.0), 0.0)
        assertEquals(16 * gb / kb, roundToStorageBucket(14.9 * gb), 0.0)
        assertEquals(16 * gb / kb, roundToStorageBucket(16 * gb), 0.0)
        // 100 GB goes up to the next power of two, 128 GB, while 16 GB already is one and stays.
        assertEquals(128 * gb / kb, roundToStorageBucket(100 * gb), 0.0)
        assertEquals(1024 * gb / kb, roundToStorageBucket(1000 * gb), 0.0)
        // Past 1024 GB nothing is rounded: 2000 GB comes back as 2000 GB.
        assertEquals(2000 * gb / kb, roundToStorageBucket(2000 * gb), 0.0)
    }

    @Test
    fun onlyAnInstallFromAKnownStoreIsTrusted() {
        val app = RuntimeEnvironment.getApplication()
        fun trustedWith(installer: String?): Boolean {
            // The shadow package manager records this installer for the app's own package.
            app.packageManager.setInstallerPackageName(app.packageName, installer)
            return app.isInstalledFromTrustedStore()
        }
        // With no installer recorded, the install is untrusted.
        assertEquals(false, trustedWith(null))
        assertEquals(true, trustedWith("com.android.vending"))
        assertEquals(true, trustedWith("com.amazon.venezia"))
        // The system package installer and the shell don't count as stores.
        assertEquals(false, trustedWith("com.google.android.packageinstaller"))
        assertEquals(false, trustedWith("com.android.shell"))
    }

    @Test
    fun theNotificationWaitsForTheNextNineOClockOrNineOClockInTheEvening() {
        // The default time zone is JVM-wide, so it is put back in finally even when an assertion
        // fails.
        val saved = TimeZone.getDefault()
        try {
            // At 8:00:30 the next nine o'clock is 59.5 minutes away, counted as 59, because part
            // minutes are dropped.
            assertEquals(59, minutesToScheduledTimeAt(8, 0))
            // At 10:30:30 the next time is nine in the evening, 629.5 minutes away, so 629.
            assertEquals(629, minutesToScheduledTimeAt(10, 30))
            // At 22:00:30 both times have passed today, so it waits for nine the next morning:
            // 659.
            assertEquals(659, minutesToScheduledTimeAt(22, 0))
            assertEquals(540, minutesToScheduledTimeAt(23, 59))
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    /** getMinutesToScheduledTime in a time zone where it is now hour:minute:30 (half a minute of slack each way). */
    private fun minutesToScheduledTimeAt(hour: Int, minute: Int): Long {
        val day = TimeUnit.DAYS.toMillis(1)
        // Milliseconds after midnight that the local clock should show. The extra 30 seconds keep
        // the minute count from changing if a little time passes before the call.
        val target = TimeUnit.HOURS.toMillis(hour.toLong()) + TimeUnit.MINUTES.toMillis(minute.toLong()) + 30_000
        // The offset from UTC that puts now plus offset on target modulo a day; with UTC at 06:00
        // and target 08:00:30, it is 2 h 0 min 30 s.
        var offset = Math.floorMod(target - System.currentTimeMillis(), day)
        // Keeps the offset within half a day either way, so for example 20 hours becomes minus 4
        // hours, which lands on the same local time of day.
        if (offset > day / 2) offset -= day
        // Only the raw offset matters; the zone's id is just a label.
        TimeZone.setDefault(SimpleTimeZone(offset.toInt(), "Home"))
        return getMinutesToScheduledTime()
    }
}
