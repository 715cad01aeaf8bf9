/*
 * Runs a repeating alarm that checks how long ago the location service last recorded a signal, and
 * starts that service again when the signal is stale. schedule arms one wakeup alarm
 * ALARM_INTERVAL_MS ahead. When it fires, onReceive reads the timestamp from the service's shared
 * preferences, logs it, starts the service if needed and calls schedule again, so each firing arms
 * the next. cancel removes the pending alarm by rebuilding the same PendingIntent.
 */
package com.example.parking_reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager

/**
 * Self-rescheduling alarm watchdog.
 *
 * Flow:
 *   1. schedule() → fires after ALARM_INTERVAL_MS
 *   2. onReceive() → wake lock → check lastSignal → log → if stale: restart service
 *   3. Reschedule again in finally{}
 */
class WatchdogReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_WATCHDOG_CHECK   = "com.example.parking_reminder.ACTION_WATCHDOG_CHECK"
        private const val WATCHDOG_REQUEST_CODE  = 9001
        private const val TAG                    = "WatchdogReceiver"
        const val ALARM_INTERVAL_MS       = 7 * 60 * 1000L   // 7 minutes
        /**
         * The check runs every 7 minutes but treats a signal as stale after 5, so a signal 360 s
         * old at check time triggers a restart.
         */
        private const val NO_SIGNAL_THRESHOLD_MS = 5 * 60 * 1000L   // 5 minutes

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = buildPendingIntent(context)
            val triggerAt = System.currentTimeMillis() + ALARM_INTERVAL_MS
            // Before Android 12 (API S) exact alarms need no permission check, so canExact is true
            // there and is only logged.
            val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Without exact-alarm permission the inexact variant is used, which the system may
                // defer.
                if (canExact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
                else         am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
            FileLogger.log(context, TAG, "Alarm scheduled in ${ALARM_INTERVAL_MS / 1000}s (exact=$canExact)")
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(buildPendingIntent(context))
            FileLogger.log(context, TAG, "Alarm cancelled")
        }

        /**
         * Same component, action and request code on every call, so with FLAG_UPDATE_CURRENT a new
         * schedule replaces the pending alarm instead of adding one, and cancel matches it.
         */
        private fun buildPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, WatchdogReceiver::class.java).apply { action = ACTION_WATCHDOG_CHECK }
            return PendingIntent.getBroadcast(
                context, WATCHDOG_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Hold a temporary wake lock so the CPU doesn't sleep before we finish
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ParkingGuard::WatchdogWake")
        // The 10 s timeout frees the lock even if the release in finally is never reached.
        wl.acquire(10_000L)

        try {
            val prefs      = context.getSharedPreferences(LocationForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
            val lastSignal = prefs.getLong(LocationForegroundService.KEY_LAST_SIGNAL_TIME, 0L)
            val now        = System.currentTimeMillis()
            // A zero timestamp means no signal has been stored; signalAgo is then 0 and no restart
            // happens.
            val signalAgo  = if (lastSignal > 0L) now - lastSignal else 0L

            FileLogger.log(context, TAG, "Alarm fired — lastSignal=${signalAgo / 1000}s ago, threshold=${NO_SIGNAL_THRESHOLD_MS / 1000}s")
            FileLogger.logWakeEvent(context, "Alarm", signalAgo, "receiver_fire")

            if (lastSignal > 0L && signalAgo > NO_SIGNAL_THRESHOLD_MS) {
                FileLogger.log(context, TAG, "Signal STALE → restarting service + ActivityRecognition")
                val serviceIntent = Intent(context, LocationForegroundService::class.java).apply {
                    action = ACTION_WATCHDOG_CHECK
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        // From Android 8 (API O) a start from the background must go through
                        // startForegroundService.
                        context.startForegroundService(serviceIntent)
                    else
                        @Suppress("DEPRECATION") context.startService(serviceIntent)
                } catch (e: Exception) {
                    FileLogger.log(context, TAG, "Failed to start service: ${e.message}")
                }
            } else {
                FileLogger.log(context, TAG, "Signal OK — no restart needed")
            }
        } finally {
            // Kept in finally so the chain continues even when the check throws; the wake lock is
            // released only after the next alarm is set.
            schedule(context)   // always reschedule
            try { if (wl.isHeld) wl.release() } catch (_: Exception) {}
        }
    }
}
