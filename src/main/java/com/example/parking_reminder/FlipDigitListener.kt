package com.example.parking_reminder

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

/**
 * Animator listener for the flip digit animation.
 * Sets the new text and unfolds the digit with a vertical scale animation.
 */
class FlipDigitListener(
    private val tv: TextView,
    private val newText: String,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        // The text is swapped only after the previous animation ends. The new value then grows
        // from scaleY 0 to 1 over 120 ms.
        tv.text = newText
        // Unfold the digit showing the new text
        ObjectAnimator.ofFloat(tv, "scaleY", 0f, 1f).apply {
            duration = 120
            interpolator = DecelerateInterpolator()
            start()
        }
    }
}
