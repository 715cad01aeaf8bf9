/*
 * Feeds the remaining milliseconds to the activity's flip-digit display each second, then shows
 * zero and hides the countdown container, skipping all view updates once the activity is closing.
 */
package com.example.parking_reminder

import android.os.CountDownTimer
import android.view.View

class VisualCountdownTimer(remaining: Long, private val activity: MainActivity) :
    CountDownTimer(remaining, 1000) {

    override fun onTick(millisUntilFinished: Long) {
        // The timer keeps running unless cancelled, so this check avoids touching views of a
        // finishing or destroyed activity.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.updateFlipDisplay(millisUntilFinished)
        }
    }

    override fun onFinish() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.updateFlipDisplay(0)
            activity.flCountdownContainer.visibility = View.GONE
        }
    }
}
