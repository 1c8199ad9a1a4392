/*
 * Replays the current streamUrl, and clears isSwitching only after loadAndPlay returns.
 */
package com.dorvera.tv.ui.player

internal suspend fun PlayerActivity.switchChannel() {
    loadAndPlay(streamUrl)
    isSwitching = false
}
