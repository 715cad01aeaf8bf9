/*
 * Shows the guard's state from the values the service writes to parking_prefs: the last activity
 * type colours the status ring, and a future reminder_time starts a flip-digit countdown. Start
 * first goes through the activity-recognition permission check and only then starts the foreground
 * service; Stop stops it. The preference listener is registered only between onResume and onPause,
 * and each change posts one coalesced refresh, which also reloads both log views. countdownTarget
 * records which reminder time the running VisualCountdownTimer belongs to, so repeated refreshes
 * leave a running countdown alone.
 */
package com.example.parking_reminder

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.DetectedActivity
import java.util.Locale

/**
 * Main screen: status ring, flip-digit countdown to the parking reminder, Start/Stop of the
 * guard service and the two logs. While resumed it follows the service through parking_prefs.
 */
class MainActivity : Activity(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Public rather than private; the tests read its visibility directly.
     */
    lateinit var flCountdownContainer: FrameLayout
    private lateinit var statusRing: StatusGlowRingView
    /**
     * Ordered minute tens, minute ones, second tens, second ones, matching the four characters
     * updateFlipDisplay builds.
     */
    private lateinit var digitViews: List<TextView>
    private lateinit var tvLog: TextView
    private lateinit var tvWakeLog: TextView
    private lateinit var prefs: SharedPreferences

    private val handler = Handler(Looper.getMainLooper())
    private val refreshRunnable = Runnable { refresh() }

    private var countdownTimer: VisualCountdownTimer? = null
    /** Reminder time the running countdown counts to; 0 when none runs. */
    private var countdownTarget = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        flCountdownContainer = findViewById(R.id.flCountdownContainer)
        statusRing = findViewById(R.id.statusRing)
        digitViews = listOf(R.id.tvMinuteTens, R.id.tvMinuteOnes, R.id.tvSecondTens, R.id.tvSecondOnes)
            .map { findViewById<TextView>(it) }
        tvLog = findViewById(R.id.tvLog)
        tvWakeLog = findViewById(R.id.tvWakeLog)
        prefs = getSharedPreferences(LocationForegroundService.PREFS_NAME, Context.MODE_PRIVATE)

        // A fresh ActivityRecognitionManager is built on each click, only to check and request the
        // permission.
        findViewById<Button>(R.id.btnStart).setOnClickListener {
            // False means the permission request is pending; onRequestPermissionsResult goes on.
            if (ActivityRecognitionManager(this).checkAndRequestPermission(this)) startGuardService()
        }
        findViewById<Button>(R.id.btnStop).setOnClickListener {
            FileLogger.log(this, TAG, "Stop pressed")
            stopService(Intent(this, LocationForegroundService::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is cancelled, gives null from firstOrNull and
        // starts nothing.
        if (requestCode == ActivityRecognitionManager.REQUEST_CODE_ACTIVITY_RECOGNITION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        ) {
            startGuardService()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so refreshes touch the views only while the
        // screen is in front. The refresh below catches up on changes made in between.
        prefs.registerOnSharedPreferenceChangeListener(this)
        refresh()
    }

    override fun onPause() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
        handler.removeCallbacks(refreshRunnable)
        // Stopping also resets countdownTarget, so the refresh in onResume starts a new timer from
        // the time remaining then.
        stopCountdown()
        super.onPause()
    }

    /** Called once per changed key; one edit of several keys then gives a single refresh. */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Any refresh still queued is dropped first, so the queue never holds more than one.
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
    }

    private fun startGuardService() {
        FileLogger.log(this, TAG, "Starting LocationForegroundService")
        // On API 26 and up ContextCompat uses startForegroundService, which obliges the service to
        // call startForeground; it does so in onStartCommand.
        ContextCompat.startForegroundService(this, Intent(this, LocationForegroundService::class.java))
    }

    private fun refresh() {
        // With no stored type the ring shows UNKNOWN in the fallback colour.
        val type = prefs.getInt(LocationForegroundService.KEY_ACTIVITY_TYPE, DetectedActivity.UNKNOWN)
        statusRing.setStatus(ActivityTransitionReceiver.activityName(type), ringColor(type))

        val reminderAt = prefs.getLong(LocationForegroundService.KEY_REMINDER_TIME, 0L)
        // A missing time reads as 0, and 0 or a past time gives remaining <= 0, which hides the
        // countdown. Example: reminderAt 65,500 ms ahead gives remaining 65,500 and a visible
        // countdown.
        val remaining = reminderAt - System.currentTimeMillis()
        if (remaining > 0) {
            flCountdownContainer.visibility = View.VISIBLE
            // Started again only for a new reminder time, so frequent signals don't reset it.
            if (reminderAt != countdownTarget) {
                // The old timer is cancelled before the new one starts, so two timers never write
                // to the digits at once.
                countdownTimer?.cancel()
                countdownTarget = reminderAt
                countdownTimer = VisualCountdownTimer(remaining, this).also { it.start() }
            }
        } else {
            stopCountdown()
            flCountdownContainer.visibility = View.GONE
        }

        tvLog.text = FileLogger.getLogContent(this)
        tvWakeLog.text = FileLogger.getWakeLogContent(this)
    }

    private fun stopCountdown() {
        countdownTimer?.cancel()
        countdownTimer = null
        countdownTarget = 0L
    }

    /**
     * Each of the three tracked types gets its own colour; every other type shares the last one.
     */
    private fun ringColor(type: Int): Int = Color.parseColor(
        when (type) {
            DetectedActivity.IN_VEHICLE -> "#0A84FF"
            DetectedActivity.WALKING -> "#30D158"
            DetectedActivity.STILL -> "#FF9F0A"
            else -> "#8E8E93"
        }
    )

    /**
     * Shows ms as mm:ss. Each digit that changes folds away (scaleY 1 → 0); FlipDigitListener then
     * sets the new digit and unfolds it.
     */
    fun updateFlipDisplay(ms: Long) {
        // Integer division drops the milliseconds: 65,000 ms gives 65 s, formatted as 01 and 05
        // into "0105".
        val totalSec = ms / 1000
        val digits = String.format(Locale.US, "%02d%02d", totalSec / 60, totalSec % 60)
        digitViews.forEachIndexed { i, tv ->
            val newDigit = digits[i].toString()
            // Digits already showing are skipped, so a tick from 01:05 to 01:04 animates only the
            // last view.
            if (tv.text.toString() != newDigit) {
                ObjectAnimator.ofFloat(tv, "scaleY", 1f, 0f).apply {
                    duration = 120
                    // FlipDigitListener gets the view and the new digit to set once the fold ends.
                    addListener(FlipDigitListener(tv, newDigit))
                    start()
                }
            }
        }
    }
}
