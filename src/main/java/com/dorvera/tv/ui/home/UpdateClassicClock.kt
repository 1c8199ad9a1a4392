package com.dorvera.tv.ui.home

import android.widget.TextView
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Drives the classic Home clock, in the same format as the TV classic Home. Runs until the calling
 * coroutine is cancelled (showHomeClassic cancels the previous job before starting a new one).
 */
suspend fun updateClassicClock(tvClock: TextView?) {
    val fmt = SimpleDateFormat("hh:mm a  ·  EEE, dd MMM", Locale("es"))
    while (currentCoroutineContext().isActive) {
        tvClock?.text = fmt.format(Date())
        delay(20_000L)
    }
}
