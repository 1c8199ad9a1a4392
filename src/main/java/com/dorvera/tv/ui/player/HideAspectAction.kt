/*
 * Suspends two seconds, then hides tvAspect; cancelling the coroutine first leaves it visible.
 */
package com.dorvera.tv.ui.player

import android.view.View

import kotlinx.coroutines.delay

class HideAspectAction(private val activity: PlayerActivity) {
    suspend operator fun invoke() {
        delay(2000)
        activity.tvAspect.visibility = View.GONE
    }
}
