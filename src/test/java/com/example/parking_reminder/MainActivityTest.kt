/*
 * Launches MainActivity under Robolectric and drives it only through the shared state the service
 * would change: parking_prefs values, FileLogger files and the permission shadow. Preference
 * writes go through apply, and the activity's listener posts its refresh to the main looper, so
 * each check first idles the looper. The cases cover the first screen and the permission-gated
 * Start and Stop buttons. They also cover the status ring's text and colour and the flip-digit
 * countdown running down to zero.
 */
package com.example.parking_reminder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.parking_reminder.LocationForegroundService.Companion.KEY_ACTIVITY_TYPE
import com.example.parking_reminder.LocationForegroundService.Companion.KEY_REMINDER_TIME
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(LocationForegroundService.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * setup runs create, start and resume, so the preference listener is registered and the first
     * refresh has already run.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads a private StatusGlowRingView field by name through reflection; the names must match
     * that class's fields.
     */
    private fun ringField(ring: StatusGlowRingView, name: String): Any? =
        StatusGlowRingView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(ring)

    @Test
    fun launchShowsRingHiddenCountdownAndLogs() {
        // Written before launch, so the refresh in onResume loads both entries.
        FileLogger.log(app, "Test", "main entry")
        FileLogger.logWakeEvent(app, "Alarm", 0L, "wake entry")

        val activity = launch()

        assertTrue(activity.findViewById<View>(R.id.statusRing) is StatusGlowRingView)
        assertEquals(View.GONE, activity.flCountdownContainer.visibility)
        assertTrue(activity.findViewById<TextView>(R.id.tvLog).text.contains("[Test] main entry"))
        assertTrue(activity.findViewById<TextView>(R.id.tvWakeLog).text.contains("detail=wake entry"))
    }

    @Test
    fun startAsksPermissionThenStartsServiceAndStopStopsIt() {
        val activity = launch()
        val service = LocationForegroundService::class.java.name

        activity.findViewById<Button>(R.id.btnStart).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), request.requestedPermissions)
        // Without the permission, Start only raises the request and starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // The test answers the request itself by calling the callback with a granted result.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)

        // Once granted, Start starts the service at once.
        activity.findViewById<Button>(R.id.btnStart).performClick()
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)

        activity.findViewById<Button>(R.id.btnStop).performClick()
        assertEquals(service, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun storedActivityTypeReachesRingInItsColour() {
        val ring = launch().findViewById<StatusGlowRingView>(R.id.statusRing)

        prefs.edit().putInt(KEY_ACTIVITY_TYPE, DetectedActivity.IN_VEHICLE).apply()
        // Runs the refresh posted by the preference listener.
        idleFor(0)
        assertEquals("IN_VEHICLE", ringField(ring, "statusText"))
        val vehicleColour = ringField(ring, "ringColor")

        prefs.edit().putInt(KEY_ACTIVITY_TYPE, DetectedActivity.STILL).apply()
        idleFor(0)
        assertEquals("STILL", ringField(ring, "statusText"))
        // Only inequality is checked, so the test holds whatever exact colours ringColor uses.
        assertNotEquals(vehicleColour, ringField(ring, "ringColor"))
    }

    @Test
    fun reminderTimeCountsDownOnFlipDigitsAndHidesAtEnd() {
        val activity = launch()
        val digits = { listOf(R.id.tvMinuteTens, R.id.tvMinuteOnes, R.id.tvSecondTens, R.id.tvSecondOnes)
            .joinToString("") { activity.findViewById<TextView>(it).text } }

        // 65,500 ms ahead: after 500 ms about 65 s remain, shown as 01:05, and one second later
        // 01:04.
        prefs.edit().putLong(KEY_REMINDER_TIME, System.currentTimeMillis() + 65_500L).apply()
        idleFor(0)
        assertEquals(View.VISIBLE, activity.flCountdownContainer.visibility)
        idleFor(500)
        assertEquals("0105", digits())
        idleFor(1_000)
        assertEquals("0104", digits())

        // 70 s is past the end, so the digits read zero and the countdown is hidden again.
        idleFor(70_000)
        assertEquals("0000", digits())
        assertEquals(View.GONE, activity.flCountdownContainer.visibility)
    }
}
