/*
 * Stops the activity's mediaPlayer each time it is invoked.
 */
package com.dorvera.tv.ui.player

class LoadAndPlayAction(private val activity: PlayerActivity) {
    // llamada desde PlayerActivity.loadAndPlay()
    suspend operator fun invoke() {
        activity.mediaPlayer.stop()
    }
}
