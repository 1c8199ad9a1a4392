package com.dorvera.tv.ui.tv

import android.view.View
import androidx.annotation.MainThread

/** Esconde buffering e dispara reconexão se não houver reconexão ou troca em andamento. */
class BufferingEnd(
    private val activity: TvPlayerActivity
) {
    @MainThread
    fun run() {
        if (!activity.isPlaybackActiveStable()) return
        activity.progressBuffer.visibility = View.GONE
        // Skipped while a reconnect or switch is already running, so no second reconnect starts.
        if (!activity.isReconnecting && !activity.isSwitching) activity.doReconnect()
    }
}
