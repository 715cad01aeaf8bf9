/*
 * Runs as a foreground service that keeps activity recognition alive and turns driving followed by
 * walking into a delayed parking reminder. onCreate wires everything in order. It builds the
 * ActivityRecognitionManager with a wake callback that restarts monitoring, registers itself as
 * ActivityTransitionReceiver's static listener, starts monitoring and schedules the watchdog
 * alarm. Every recognition result passes through recordSignal into parking_prefs, which
 * WatchdogReceiver and MainActivity both read. Transition results also set the in_vehicle mark and
 * drive the main-looper reminder, and onDestroy undoes each step so no alarm, listener or pending
 * reminder outlives the service.
 */
package com.example.parking_reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.DetectedActivity

/**
 * Foreground guard service that joins the parts:
 * - owns the ActivityRecognitionManager and answers its wake signals with a restart
 * - is the ActivityTransitionReceiver listener and records every signal for the watchdog
 * - keeps the WatchdogReceiver alarm chain alive while it runs
 * - turns "left the vehicle on foot" into a parking reminder after REMINDER_DELAY_MS
 */
class LocationForegroundService : Service(), ActivityTransitionReceiver.OnActivityTransitionListener {

    companion object {
        private const val TAG = "LocationFgService"
        private const val CHANNEL_ID = "parking_guard"
        private const val FOREGROUND_NOTIFICATION_ID = 1
        const val REMINDER_NOTIFICATION_ID = 2

        /** Time from parking to the reminder */
        const val REMINDER_DELAY_MS = 60 * 60 * 1000L   // 1 hour

        // parking_prefs keys; WatchdogReceiver reads last_signal_time, MainActivity the rest
        const val PREFS_NAME = "parking_prefs"
        const val KEY_LAST_SIGNAL_TIME = "last_signal_time"
        const val KEY_ACTIVITY_TYPE = "activity_type"
        const val KEY_IN_VEHICLE = "in_vehicle"
        const val KEY_REMINDER_TIME = "reminder_time"
    }

    /**
     * Assigned in onCreate, which the system always calls before onStartCommand and onDestroy, so
     * those methods use it without a check.
     */
    private lateinit var recognitionManager: ActivityRecognitionManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so removeCallbacks in cancelReminder finds and drops exactly the
     * reminder that onActivityDetected posted.
     */
    private val reminderRunnable = Runnable { postReminder() }
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    override fun onCreate() {
        super.onCreate()
        FileLogger.log(this, TAG, "onCreate()")
        // Notification channels exist only from API 26. The channel must exist before
        // startForeground in onStartCommand posts the first notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        // A significant-motion wake means the device moved while recognition may be asleep.
        recognitionManager = ActivityRecognitionManager(this) { source ->
            FileLogger.log(this, TAG, "Wake signal from $source → restartMonitoring")
            // The lambda reads recognitionManager only when a wake arrives, which is after the
            // assignment it sits in has finished.
            recognitionManager.restartMonitoring()
        }
        // Set before monitoring starts, so results the receiver gets from the new registration
        // already find this service.
        ActivityTransitionReceiver.listener = this
        recognitionManager.startMonitoring()
        WatchdogReceiver.schedule(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FileLogger.log(this, TAG, "onStartCommand action=${intent?.action}")
        // Every startForegroundService call, the first included, must be answered with startForeground.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification(R.string.guard_notification_text))
        // The watchdog starts the service with this action when signals go stale. A plain start,
        // or a sticky restart with a null intent, only renews the foreground state.
        if (intent?.action == WatchdogReceiver.ACTION_WATCHDOG_CHECK) {
            recognitionManager.restartMonitoring()
        }
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // rebuilds monitoring and the watchdog.
        return START_STICKY
    }

    override fun onDestroy() {
        FileLogger.log(this, TAG, "onDestroy()")
        recognitionManager.stopMonitoring()
        WatchdogReceiver.cancel(this)
        // Cleared only while it still points here, so a newer instance that has already taken the
        // slot keeps it.
        if (ActivityTransitionReceiver.listener === this) ActivityTransitionReceiver.listener = null
        // Also removes reminder_time, so MainActivity hides its countdown once the guard stops.
        cancelReminder()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onActivityDetected(activityType: Int, transitionType: Int) {
        FileLogger.log(this, TAG, "Activity ${ActivityTransitionReceiver.activityName(activityType)} entered")
        recordSignal(activityType)
        when (activityType) {
            // Driving again drops any pending reminder: leaving the car and returning within the
            // delay means no reminder is due.
            DetectedActivity.IN_VEHICLE -> {
                cancelReminder()
                prefs.edit().putBoolean(KEY_IN_VEHICLE, true).apply()
                recognitionManager.switchToHighFrequency()
            }
            // The mark is removed in the same edit, so later WALKING results do nothing until
            // IN_VEHICLE sets it again. Since IN_VEHICLE also cancels, at most one reminder is
            // ever pending. Example: walking at time T stores reminder_time T + 3,600,000 ms.
            DetectedActivity.WALKING -> if (prefs.getBoolean(KEY_IN_VEHICLE, false)) {
                // Out of the vehicle on foot: the car is parked.
                val reminderAt = System.currentTimeMillis() + REMINDER_DELAY_MS
                prefs.edit().remove(KEY_IN_VEHICLE).putLong(KEY_REMINDER_TIME, reminderAt).apply()
                recognitionManager.switchToLowFrequency()
                // The delay runs on the main looper. reminder_time holds the same moment as
                // wall-clock time for MainActivity's countdown.
                handler.postDelayed(reminderRunnable, REMINDER_DELAY_MS)
                FileLogger.log(this, TAG, "Parked → reminder in ${REMINDER_DELAY_MS / 60_000} min")
            }
            // STILL only updates the status: a car at a red light is still too.
        }
    }

    override fun onConfidenceUpdated(vehicleConfidence: Int, walkingConfidence: Int, mostProbableType: Int) {
        // Confidence updates only refresh the status and the liveness time; they never touch the
        // vehicle mark or the reminder.
        recordSignal(mostProbableType)
    }

    /** Any signal proves recognition is alive; the watchdog reads its time. */
    private fun recordSignal(activityType: Int) {
        // apply writes asynchronously. MainActivity's preference listener hears each changed key
        // and redraws its status ring from activity_type.
        prefs.edit()
            .putLong(KEY_LAST_SIGNAL_TIME, System.currentTimeMillis())
            .putInt(KEY_ACTIVITY_TYPE, activityType)
            .apply()
    }

    private fun cancelReminder() {
        handler.removeCallbacks(reminderRunnable)
        prefs.edit().remove(KEY_REMINDER_TIME).apply()
    }

    private fun postReminder() {
        FileLogger.log(this, TAG, "Posting parking reminder")
        // Removed before posting, so MainActivity's countdown disappears as the notification
        // appears.
        prefs.edit().remove(KEY_REMINDER_TIME).apply()
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(REMINDER_NOTIFICATION_ID, buildNotification(R.string.reminder_notification_text))
    }

    /**
     * Builds both the foreground notification and the reminder, on the same channel.
     */
    private fun buildNotification(textRes: Int): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(textRes))
            .build()
}
