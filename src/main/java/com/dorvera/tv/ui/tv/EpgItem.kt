/*
 * Holds one schedule entry's time, title, current flag and progress (default 0).
 */
package com.dorvera.tv.ui.tv

data class EpgItem(
    val time: String,
    val title: String,
    val isCurrent: Boolean,
    val progress: Int = 0
)
