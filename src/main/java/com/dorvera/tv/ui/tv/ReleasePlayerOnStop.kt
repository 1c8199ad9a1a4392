/*
 * Saves progress, then stops the player, and separate try blocks let the stop run even if saving
 * fails.
 */
package com.dorvera.tv.ui.tv

import android.util.Log

internal suspend fun TvPlayerActivity.releasePlayerOnStop() {
    try { saveProgressNow() } catch (e: Exception) { Log.e("TVPLAYER", "saveProgress: ${e.message}") }
    try { mediaPlayer.stop() } catch (e: Exception) { Log.e("TVPLAYER", "stop: ${e.message}") }
}
