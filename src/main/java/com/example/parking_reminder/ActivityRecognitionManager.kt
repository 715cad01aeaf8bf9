/*
 * Registers this app with Google Play Services activity recognition for two kinds of broadcast,
 * transition events and periodic confidence updates, and keeps the hardware significant-motion
 * trigger armed as a separate wake source. startMonitoring, stopMonitoring and restartMonitoring
 * drive three paired start/stop helpers. Each start helper stores a PendingIntent or flag, and the
 * matching stop helper reads it to know what to unregister, then clears it. The frequency switches
 * change only the confidence interval and re-register just those updates. restartMonitoring defers
 * re-registration through a main-looper handler, and isRestarting keeps restarts from overlapping.
 */
package com.example.parking_reminder

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages Activity Recognition lifecycle:
 * - Permission request (Android 10+)
 * - Registration/unregistration of ActivityTransitionRequest
 * - Event callback handling
 *
 * Strategy:
 * - Transition events: IN_VEHICLE, WALKING, STILL (ENTER + EXIT)
 * - Confidence updates: requestActivityUpdates() with switchable interval
 *   (5000ms low frequency, 1000ms high frequency).
 * - Significant Motion trigger (hardware): fires ONCE per trigger, then re-registered
 *   immediately and reported through onWakeSignal.
 */
class ActivityRecognitionManager(
    private val context: Context,
    private val onWakeSignal: ((String) -> Unit)? = null
) {
    companion object {
        private const val TAG = "ActivityRecogMgr"
        /**
         * Both actions are sent only to this package through setPackage; together with request
         * codes 0 and 1 they keep the two PendingIntents distinct.
         */
        private const val ACTION_PROCESS_TRANSITIONS =
            "com.example.parking_reminder.ACTION_PROCESS_ACTIVITY_TRANSITIONS"
        private const val ACTION_PROCESS_UPDATES =
            "com.example.parking_reminder.ACTION_PROCESS_ACTIVITY_UPDATES"

        /** High-frequency confidence update interval */
        private const val CONFIDENCE_INTERVAL_HIGH_MS = 1_000L
        /** Standard confidence update interval */
        private const val CONFIDENCE_INTERVAL_LOW_MS = 5_000L
        
        /** Delay before re-registering updates after stopping them during a restart */
        private const val RESTART_DELAY_MS = 500L

        /**
         * Passed to requestPermissions, so the caller can match the permission result against this
         * value.
         */
        const val REQUEST_CODE_ACTIVITY_RECOGNITION = 1003

    }

    /**
     * Null whenever transitions are not registered; stopTransitionMonitoring uses this to skip
     * removal.
     */
    private var transitionPendingIntent: PendingIntent? = null
    private var updatesPendingIntent: PendingIntent? = null
    /**
     * Bound to the main looper, so the delayed restart body runs on the main thread;
     * stopMonitoring clears every callback posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set for the whole 500 ms restart window and cleared either by the delayed block or by
     * stopMonitoring.
     */
    private val isRestarting = AtomicBoolean(false)

    /**
     * No-op if already at 1000 ms; otherwise it stores the interval and replaces only the
     * confidence registration. Without permission the interval is just stored and used on the next
     * startConfidenceUpdates.
     */
    fun switchToHighFrequency() {
        if (currentIntervalMs == CONFIDENCE_INTERVAL_HIGH_MS) return
        Log.d(TAG, "Switching to HIGH frequency (${CONFIDENCE_INTERVAL_HIGH_MS}ms)")
        currentIntervalMs = CONFIDENCE_INTERVAL_HIGH_MS
        if (hasPermission()) {
            stopConfidenceUpdates()
            startConfidenceUpdates()
        }
    }

    fun switchToLowFrequency() {
        if (currentIntervalMs == CONFIDENCE_INTERVAL_LOW_MS) return
        Log.d(TAG, "Switching to LOW frequency (${CONFIDENCE_INTERVAL_LOW_MS}ms)")
        currentIntervalMs = CONFIDENCE_INTERVAL_LOW_MS
        if (hasPermission()) {
            stopConfidenceUpdates()
            startConfidenceUpdates()
        }
    }
    /**
     * Starts at 5000 ms and survives stop/start cycles, so a restart keeps the last chosen
     * frequency.
     */
    private var currentIntervalMs = CONFIDENCE_INTERVAL_LOW_MS

    /**
     * Whether the one-shot trigger is currently armed; it guards against double registration and
     * unneeded cancellation.
     */
    private var significantMotionRegistered = false
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Null on devices without the sensor; the start helper then logs and returns.
     */
    private val significantMotionSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION)

    /**
     * A trigger sensor disarms itself after firing, so the flag is cleared first; otherwise the
     * re-arm call below would return early on the stale true value.
     */
    private val significantMotionListener = object : TriggerEventListener() {
        override fun onTrigger(event: TriggerEvent) {
            significantMotionRegistered = false
            FileLogger.logWakeEvent(context, "Motion", 0, "significant_motion_trigger")
            onWakeSignal?.invoke("Motion")
            startSignificantMotionTrigger()
        }
    }

    /**
     * Check and request ACTIVITY_RECOGNITION permission (API 29+).
     * Returns true if already granted, triggers request otherwise.
     */
    fun checkAndRequestPermission(activity: Activity): Boolean {
        // Below API 29 there is no runtime permission for this, so the method falls through to
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                    REQUEST_CODE_ACTIVITY_RECOGNITION
                )
                // False means a dialog was requested; the outcome arrives asynchronously to the
                // activity under REQUEST_CODE_ACTIVITY_RECOGNITION.
                return false
            }
        }
        return true
    }

    /**
     * Start monitoring IN_VEHICLE, WALKING and STILL transitions,
     * confidence updates and the Significant Motion trigger.
     */
    fun startMonitoring() {
        // Without permission nothing is started, including the significant-motion trigger, which
        // itself needs no permission.
        if (!hasPermission()) {
            FileLogger.log(context, TAG, "ACTIVITY_RECOGNITION permission not granted, skip startMonitoring")
            return
        }
        
        FileLogger.log(context, TAG, "startMonitoring() batteryWhitelist=${isIgnoringBatteryOptimizations()}")
        
        startTransitionMonitoring()
        startConfidenceUpdates()
        startSignificantMotionTrigger()
    }

    /**
     * Stop all activity monitoring.
     */
    fun stopMonitoring() {
        FileLogger.log(context, TAG, "stopMonitoring()")
        // Drops a pending delayed restart so it cannot re-register after the stop; isRestarting is
        // reset below for the same reason.
        handler.removeCallbacksAndMessages(null)
        stopTransitionMonitoring()
        stopConfidenceUpdates()
        stopSignificantMotionTrigger()
        isRestarting.set(false)
    }

    /**
     * Soft restart: unregister → wait 500ms → register + force refresh.
     */
    fun restartMonitoring() {
        // getAndSet makes the check and the claim one atomic step, so a second call during the 500
        // ms window returns here.
        if (isRestarting.getAndSet(true)) {
            FileLogger.log(context, TAG, "restartMonitoring already in progress, skipping")
            return
        }

        FileLogger.log(context, TAG, "Restarting (unregister → 500ms → register + force refresh), batteryWhitelist=${isIgnoringBatteryOptimizations()}")

        // 1. Stop monitoring
        stopTransitionMonitoring()
        stopConfidenceUpdates()
        stopSignificantMotionTrigger()

        // 2. Re-register after a short delay
        handler.postDelayed({
            // Permission is checked again because it may have been revoked during the delay;
            // without it only the motion trigger is re-armed.
            if (hasPermission()) {
                startTransitionMonitoring()
                startConfidenceUpdates()
                
                // 3. Check GMS availability
                forceRefreshGooglePlayServices()
            }
            startSignificantMotionTrigger()
            // Cleared only once re-registration has been issued, so a restart requested in the
            // meantime is skipped, not queued.
            isRestarting.set(false)
            FileLogger.log(context, TAG, "Restart complete")
        }, RESTART_DELAY_MS)
    }

    /**
     * Only queries and logs the availability status code, with no other effect; the catch lets the
     * restart block finish even if the query throws.
     */
    private fun forceRefreshGooglePlayServices() {
        try {
            val gmsApi = GoogleApiAvailability.getInstance()
            val status = gmsApi.isGooglePlayServicesAvailable(context)
            FileLogger.log(context, TAG, "GMS availability check: code=$status (0=SUCCESS)")
        } catch (e: Exception) {
            FileLogger.log(context, TAG, "GMS availability check failed: ${e.message}")
        }
    }

    private fun startTransitionMonitoring() {
        val transitions = mutableListOf<ActivityTransition>()

        // Three types with ENTER and EXIT each give 6 transitions. The transition API does not
        // accept ON_FOOT, so walking is requested as WALKING.
        val activityTypes = listOf(
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.WALKING,
            DetectedActivity.STILL
        )

        // Three types, each with ENTER and EXIT, produce six transitions in the request.
        for (activityType in activityTypes) {
            transitions.add(
                ActivityTransition.Builder()
                    .setActivityType(activityType)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()
            )
            transitions.add(
                ActivityTransition.Builder()
                    .setActivityType(activityType)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                    .build()
            )
        }

        val request = ActivityTransitionRequest(transitions)

        val intent = Intent(ACTION_PROCESS_TRANSITIONS).apply {
            setPackage(context.packageName)
        }

        // Request code 0 and the same action yield an equivalent PendingIntent on each call, so a
        // later removal matches an earlier registration; FLAG_UPDATE_CURRENT refreshes the extras.
        transitionPendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, pendingIntentFlags()
        )

        // The non-null assertion relies on the assignment just above.
        val task = ActivityRecognition.getClient(context)
            .requestActivityTransitionUpdates(request, transitionPendingIntent!!)

        // The listeners only log; on failure the field stays set, so a later stop still attempts
        // removal.
        task.addOnSuccessListener {
            Log.d(TAG, "Transition monitoring started (IN_VEHICLE, WALKING, STILL) ENTER+EXIT")
        }.addOnFailureListener { e ->
            Log.e(TAG, "Failed to start transition monitoring", e)
        }
    }

    private fun stopTransitionMonitoring() {
        transitionPendingIntent?.let { pendingIntent ->
            val task = ActivityRecognition.getClient(context)
                .removeActivityTransitionUpdates(pendingIntent)

            task.addOnSuccessListener {
                Log.d(TAG, "Transition monitoring stopped")
            }.addOnFailureListener { e ->
                Log.e(TAG, "Failed to stop transition monitoring", e)
            }
        }
        // Cleared immediately without waiting for the removal task, so a following start always
        // builds a fresh registration.
        transitionPendingIntent = null
    }

    private fun startConfidenceUpdates() {
        val intent = Intent(ACTION_PROCESS_UPDATES).apply {
            setPackage(context.packageName)
        }

        // Request code 1 keeps this PendingIntent separate from the transition one, which uses 0.
        updatesPendingIntent = PendingIntent.getBroadcast(
            context, 1, intent, pendingIntentFlags()
        )

        val client = ActivityRecognition.getClient(context)
        // currentIntervalMs is read at call time, so a switch only takes effect through this
        // re-registration.
        val task = client.requestActivityUpdates(currentIntervalMs, updatesPendingIntent!!)

        task.addOnSuccessListener {
            Log.d(TAG, "Confidence updates started (interval=${currentIntervalMs}ms)")
        }.addOnFailureListener { e ->
            Log.e(TAG, "Failed to start confidence updates", e)
        }
    }

    private fun stopConfidenceUpdates() {
        updatesPendingIntent?.let {
            val task = ActivityRecognition.getClient(context)
                .removeActivityUpdates(it)
            task.addOnSuccessListener {
                Log.d(TAG, "Confidence updates stopped")
            }.addOnFailureListener { e ->
                Log.e(TAG, "Failed to stop confidence updates", e)
            }
        }
        // Cleared right away for the same reason as transitionPendingIntent.
        updatesPendingIntent = null
    }

    private fun hasPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACTIVITY_RECOGNITION
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * From Android 12 a PendingIntent must declare mutability; it is mutable because Play Services
     * adds the result extras to the delivered intent.
     */
    private fun pendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    // ─── Significant Motion Safety Trigger ──────────────────────────────────

    private fun startSignificantMotionTrigger() {
        val sensor = significantMotionSensor
        if (sensor == null) {
            FileLogger.log(context, TAG, "Significant Motion not available on this device")
            return
        }
        // Prevents arming the same listener twice.
        if (significantMotionRegistered) return
        // requestTriggerSensor returns false if registration fails; the flag stores that result,
        // so a later start call tries again.
        significantMotionRegistered = sensorManager.requestTriggerSensor(
            significantMotionListener, sensor
        )
        FileLogger.log(context, TAG, "Significant Motion register result=$significantMotionRegistered")
    }

    private fun stopSignificantMotionTrigger() {
        if (!significantMotionRegistered) return
        // Reached only after a successful registration, so significantMotionSensor is non-null
        // here.
        sensorManager.cancelTriggerSensor(significantMotionListener, significantMotionSensor)
        significantMotionRegistered = false
        FileLogger.log(context, TAG, "Significant Motion trigger cancelled")
    }

    /**
     * Used only for the diagnostic log lines in startMonitoring and restartMonitoring.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

}
