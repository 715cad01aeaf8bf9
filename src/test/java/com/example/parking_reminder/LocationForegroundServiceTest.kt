/*
 * Drives the real LocationForegroundService under Robolectric and feeds it the same broadcasts
 * Play services would send. It then checks the effects through shadows of alarms, notifications,
 * services and the main looper, plus parking_prefs and the FileLogger logs. deliver serialises
 * recognition results into intents that the app's own receivers pick up. Time passes on the paused
 * main looper, so the one-hour reminder delay elapses without real waiting. A shadow sensor
 * manager captures the significant-motion trigger listener so a test can fire it by hand.
 */
package com.example.parking_reminder

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Looper
import android.os.SystemClock
import com.example.parking_reminder.LocationForegroundService.Companion.KEY_ACTIVITY_TYPE
import com.example.parking_reminder.LocationForegroundService.Companion.KEY_LAST_SIGNAL_TIME
import com.example.parking_reminder.LocationForegroundService.Companion.KEY_REMINDER_TIME
import com.example.parking_reminder.LocationForegroundService.Companion.REMINDER_DELAY_MS
import com.example.parking_reminder.LocationForegroundService.Companion.REMINDER_NOTIFICATION_ID
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowSensorManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationForegroundServiceTest.ShadowTriggerSensorManager::class])
class LocationForegroundServiceTest {

    /** Stands in for the significant-motion hardware: keeps the armed listener for the test to fire. */
    @Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
    class ShadowTriggerSensorManager : ShadowSensorManager() {
        /**
         * Static, so the test can reach the listener the code under test armed. It is null before
         * arming and after a cancel.
         */
        companion object { var armed: TriggerEventListener? = null }

        @Implementation
        protected fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor): Boolean {
            // Returning true reports a successful registration to the caller.
            armed = listener
            return true
        }

        @Implementation
        protected fun cancelTriggerSensorImpl(listener: TriggerEventListener?, sensor: Sensor?, disable: Boolean): Boolean {
            armed = null
            return true
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LocationForegroundService.PREFS_NAME, Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Before
    fun grantPermission() = shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

    @After
    fun clearListener() {
        // ActivityTransitionReceiver.listener is static, so each test clears it to keep one test's
        // service from receiving another test's results.
        ActivityTransitionReceiver.listener = null
    }

    /**
     * create followed by startCommand mirrors a real start; startForeground only happens in
     * onStartCommand.
     */
    private fun startService() = Robolectric.buildService(LocationForegroundService::class.java).create().startCommand(0, 0)

    /**
     * Advances the main looper's clock, running the handler tasks that fall due, such as the
     * delayed reminder.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sends what Play services sends to the PendingIntent of the given action. */
    private fun deliver(action: String, key: String, result: SafeParcelable) {
        // The action gets the package prefix, and the intent is limited to this app so only its
        // own receiver gets it.
        val intent = Intent("com.example.parking_reminder.$action").setPackage(app.packageName)
        // Play services delivers results as serialised parcelables under fixed extra keys; this
        // writes them the same way.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, key)
        app.sendBroadcast(intent)
        // Runs the receiver and anything it posts before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun enter(type: Int) = deliver(
        "ACTION_PROCESS_ACTIVITY_TRANSITIONS",
        "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT",
        ActivityTransitionResult(listOf(ActivityTransitionEvent(
            type, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos()
        )))
    )

    private fun reminderPosted() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification(REMINDER_NOTIFICATION_ID) != null

    /**
     * Detects a monitoring restart by the word "Restarting" in the main log.
     */
    private fun restarted() = FileLogger.getLogContent(app).contains("Restarting")

    @Test
    fun createdServiceRunsInForegroundAsListenerWithWatchdog() {
        val service = startService().get()

        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertSame(service, ActivityTransitionReceiver.listener)
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun leavingVehicleOnFootPostsReminderAfterDelayUnlessDrivingAgain() {
        startService()

        enter(DetectedActivity.IN_VEHICLE)
        enter(DetectedActivity.ON_FOOT)
        idleFor(REMINDER_DELAY_MS / 2)
        // This IN_VEHICLE arrives halfway through the delay and must cancel the pending reminder;
        // a further full delay then shows nothing posted.
        enter(DetectedActivity.IN_VEHICLE)
        idleFor(REMINDER_DELAY_MS)
        assertFalse(reminderPosted())

        // STILL (a red light) keeps the vehicle mark.
        enter(DetectedActivity.STILL)
        // The vehicle mark from the earlier IN_VEHICLE survived STILL, so going on foot now arms a
        // reminder.
        enter(DetectedActivity.ON_FOOT)
        assertTrue(prefs.getLong(KEY_REMINDER_TIME, 0L) > System.currentTimeMillis())
        idleFor(REMINDER_DELAY_MS)
        assertTrue(reminderPosted())
        // postReminder clears reminder_time once the notification is out.
        assertFalse(prefs.contains(KEY_REMINDER_TIME))
    }

    @Test
    fun confidenceUpdateStoresSignalTimeAndMostProbableType() {
        startService()

        // WALKING is at 30 and STILL at 60, so STILL is expected as the most probable type.
        deliver(
            "ACTION_PROCESS_ACTIVITY_UPDATES",
            "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(
                listOf(DetectedActivity(DetectedActivity.WALKING, 30), DetectedActivity(DetectedActivity.STILL, 60)),
                System.currentTimeMillis(), SystemClock.elapsedRealtime()
            )
        )

        assertTrue(prefs.getLong(KEY_LAST_SIGNAL_TIME, 0L) > 0L)
        assertEquals(DetectedActivity.STILL, prefs.getInt(KEY_ACTIVITY_TYPE, -1))
    }

    @Test
    fun watchdogRestartsMonitoringOnlyWhenSignalIsStale() {
        val controller = startService()

        // commit writes synchronously, so the receiver sees this time when the alarm fires.
        prefs.edit().putLong(KEY_LAST_SIGNAL_TIME, System.currentTimeMillis()).commit()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh signal leaves the service alone.
        assertNull(shadowOf(app).nextStartedService)

        prefs.edit().putLong(KEY_LAST_SIGNAL_TIME, System.currentTimeMillis() - 10 * 60_000L).commit()
        // The first firing must have scheduled the next alarm in the chain, or the !! here throws.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        val restart = shadowOf(app).nextStartedService
        assertEquals(WatchdogReceiver.ACTION_WATCHDOG_CHECK, restart.action)

        // Checked false first, so a restart found afterwards comes from the watchdog intent and
        // not from startup.
        assertFalse(restarted())
        // Delivers the watchdog intent to the same service instance, the way the system does for a
        // running service.
        controller.withIntent(restart).startCommand(0, 1)
        assertTrue(restarted())
    }

    @Test
    fun significantMotionTriggerRestartsMonitoring() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Gives the emulated device a significant-motion sensor; armed!! below expects the service
        // to have armed a trigger on it.
        shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(Sensor.TYPE_SIGNIFICANT_MOTION).build())
        startService()

        // TriggerEvent has no public constructor, so the test reaches it by reflection.
        val event = TriggerEvent::class.java.getDeclaredConstructor(Int::class.java)
            .apply { isAccessible = true }.newInstance(1)
        ShadowTriggerSensorManager.armed!!.onTrigger(event)

        // The wake log records the source, and the callback then restarts monitoring.
        assertTrue(FileLogger.getWakeLogContent(app).contains("source=Motion"))
        assertTrue(restarted())
    }

    @Test
    fun destroyedServiceCancelsWatchdogAndListener() {
        val controller = startService()

        controller.destroy()

        // After onDestroy, both the alarm and the static listener slot are empty.
        assertNull(alarms.peekNextScheduledAlarm())
        assertNull(ActivityTransitionReceiver.listener)
    }
}
