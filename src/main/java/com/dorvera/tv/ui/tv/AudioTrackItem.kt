/*
 * Holds one audio track's numeric id and display name for listing.
 */
package com.dorvera.tv.ui.tv

data class AudioTrackItem(
    val id: Int,
    val name: String
)
