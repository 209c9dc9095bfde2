/*
 * Each run posts one notification under a fresh id, so earlier ones stay, and then enqueues this
 * same worker again. Runs therefore form a chain. The chain lasts only as long as each run reaches
 * the enqueue, and the unique work name keeps a single pending run.
 */
package com.cyvelia.computerfilemanager.notification.workmanager

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyvelia.computerfilemanager.R
import com.cyvelia.computerfilemanager.application.BaseApplication
import com.cyvelia.computerfilemanager.utils.dialogs.createSplashIntent
import com.cyvelia.computerfilemanager.utils.dialogs.getMinutesToScheduledTime
import com.cyvelia.computerfilemanager.utils.dialogs.showNotification
import java.util.concurrent.TimeUnit

/**
 * Posts the scheduled notification, which opens SplashActivity, and schedules the next one.
 */
class NotificationWorkStart(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Worker calls doWork on a background thread, so the notification and the enqueue happen off
     * the main thread.
     */
    override fun doWork(): Result {
        applicationContext.showNotification(
            applicationContext.packageName + "SCHEDULED",
            BaseApplication.getInstance().getNotificationId(),
            applicationContext.getString(R.string.app_name),
            applicationContext.getString(R.string.scheduled_notification),
            applicationContext.createSplashIntent()
        )
        // getMinutesToScheduledTime counts to the next morning or evening hour. Within the last
        // minute before that hour it is zero; the next time is then the other hour, 12 hours on.
        var delay = getMinutesToScheduledTime()
        // Worked case: a delay of 0 becomes 0 + 720 = 720 minutes, which is the other daily hour.
        if (delay <= 0) {
            delay += TimeUnit.HOURS.toMinutes(12)
        }
        // The request runs this class again, so every run schedules the one after it.
        val request = OneTimeWorkRequest.Builder(NotificationWorkStart::class.java)
            .setInitialDelay(delay, TimeUnit.MINUTES)
            .build()
        // One pending request under WORK_NAME replaces the last, so the chain does not fork.
        WorkManager.getInstance(applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
        return Result.success()
    }

    companion object {
        /**
         * The unique name under which the chain's single pending request is kept. Any enqueue
         * under this name with REPLACE drops the request that was waiting.
         */
        const val WORK_NAME = "NotificationWorkStart"
    }
}
