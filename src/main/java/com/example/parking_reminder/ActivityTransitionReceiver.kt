/*
 * Handles the activity recognition broadcasts set up elsewhere and forwards them to one shared
 * listener held in the companion object. Each intent is checked for a transition result and for a
 * recognition result, and each kind goes through its own handler. ENTER transitions for vehicle,
 * still and walking become onActivityDetected calls, and confidence lists are reduced to vehicle,
 * walking and most-probable values for onConfidenceUpdated. With no listener set, events are only
 * logged.
 */
package com.example.parking_reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

/**
 * BroadcastReceiver that processes Activity Recognition events.
 * Forwards confidence updates and ENTER transition events to the registered listener.
 */
class ActivityTransitionReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ActivityTransitionRcv"

        /**
         * The system creates a new receiver instance per broadcast, so the listener lives in the
         * companion object; only one listener can be set at a time.
         */
        var listener: OnActivityTransitionListener? = null

        /**
         * Codes not listed fall back to TYPE_ followed by the number.
         */
        fun activityName(type: Int): String = when (type) {
            DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
            DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
            DetectedActivity.ON_FOOT -> "ON_FOOT"
            DetectedActivity.STILL -> "STILL"
            DetectedActivity.UNKNOWN -> "UNKNOWN"
            DetectedActivity.TILTING -> "TILTING"
            DetectedActivity.WALKING -> "WALKING"
            DetectedActivity.RUNNING -> "RUNNING"
            else -> "TYPE_$type"
        }
    }

    interface OnActivityTransitionListener {
        fun onActivityDetected(activityType: Int, transitionType: Int)
        fun onConfidenceUpdated(vehicleConfidence: Int, walkingConfidence: Int, mostProbableType: Int)
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            FileLogger.log(context, TAG, "onReceive: action=${intent.action}")
            // The two checks are independent, so one intent carrying both results would trigger
            // both handlers.
            if (ActivityTransitionResult.hasResult(intent)) {
                handleTransitionResult(context, intent)
            }

            if (ActivityRecognitionResult.hasResult(intent)) {
                handleRecognitionResult(context, intent)
            }
        } catch (e: Exception) {
            // Any exception is logged and swallowed, so a malformed broadcast does not escape
            // onReceive.
            FileLogger.log(context, TAG, "Error processing activity result: ${e.message}")
            Log.e(TAG, "Error processing activity result", e)
        }
    }

    private fun handleTransitionResult(context: Context, intent: Intent) {
        val result = ActivityTransitionResult.extractResult(intent) ?: return

        for (event in result.transitionEvents) {
            val activity = activityName(event.activityType)
            // Every non-ENTER type is labelled EXIT.
            val transition = if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) "ENTER" else "EXIT"
            FileLogger.log(context, TAG, "Transition: $activity → $transition")

            // EXIT events are only logged and never reach the listener.
            if (event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                // ON_FOOT is folded into WALKING.
                val activityTypeForListener = if (event.activityType == DetectedActivity.ON_FOOT)
                    DetectedActivity.WALKING else event.activityType

                // Any other activity type is dropped silently.
                when (activityTypeForListener) {
                    DetectedActivity.IN_VEHICLE,
                    DetectedActivity.STILL,
                    DetectedActivity.WALKING -> {
                        listener?.onActivityDetected(activityTypeForListener, event.transitionType)
                    }
                }
            }
        }
    }

    private fun handleRecognitionResult(context: Context, intent: Intent) {
        val result = ActivityRecognitionResult.extractResult(intent) ?: return
        val activities = result.probableActivities ?: return

        // Types missing from the list stay at 0.
        var vehicle = 0; var walking = 0; var onFoot = 0

        val logLines = mutableListOf<String>()
        for (da in activities) {
            logLines.add("${activityName(da.type)}=${da.confidence}%")
            when (da.type) {
                DetectedActivity.IN_VEHICLE -> vehicle = da.confidence
                DetectedActivity.WALKING -> walking = da.confidence
                DetectedActivity.ON_FOOT -> onFoot = da.confidence
            }
        }

        // Walking and on-foot are merged by taking the larger value; WALKING=30 and ON_FOOT=55
        // give 55.
        val effectiveWalking = maxOf(walking, onFoot)
        // Ties go to the first entry in list order; an empty list gives UNKNOWN.
        val mostProbable = activities.maxByOrNull { it.confidence }?.type ?: DetectedActivity.UNKNOWN

        Log.d(TAG, "Confidence ALL: ${logLines.joinToString(", ")}")
        Log.d(TAG, "Effective: vehicle=$vehicle, walking=$effectiveWalking (walk=$walking, foot=$onFoot), mostProbable=${activityName(mostProbable)}")

        // Its own try block, so a listener failure is logged apart from the extraction errors
        // caught in onReceive.
        try {
            listener?.onConfidenceUpdated(vehicle, effectiveWalking, mostProbable)
        } catch (e: Exception) {
            Log.e(TAG, "Error in confidence callback", e)
        }
    }
}
