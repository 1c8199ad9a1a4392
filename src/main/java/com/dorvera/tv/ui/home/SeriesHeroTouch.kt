/*
 * Turns touches on the series hero into either a tap or a horizontal swipe. A swipe changes the
 * activity's hero series index and then redraws the series content.
 */
package com.dorvera.tv.ui.home

import android.view.MotionEvent
import android.view.View

class SeriesHeroTouch(
    private val activity: MainActivity,
) : View.OnTouchListener {
    private var downX = 0f
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                return true
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                // A horizontal move under 40 pixels counts as a tap and fires the view's click
                // listener.
                if (kotlin.math.abs(dx) < 40f) {
                    v.performClick()
                } else {
                    activity.heroSeriesIndex = if (dx < 0f) {
                        activity.heroSeriesIndex + 1
                    } else {
                        // A rightward swipe subtracts 2, clamped at 0, so index 4 becomes 2 and
                        // index 1 becomes 0.
                        val prev = activity.heroSeriesIndex - 2
                        if (prev >= 0) prev else 0
                    }
                    activity.showSeriesContent()
                }
            }
        }
        // Every event is reported as consumed, so moves and cancels are swallowed without effect.
        return true
    }
}
