/*
 * Holds one episode's ids, numbering, title and optional duration and thumbnail.
 */
package com.dorvera.tv.ui.series

data class EpisodeItem(
    val episodeId: Int,
    val episodeNum: Int,
    val seasonNum: Int,
    val title: String,
    val duration: String?,
    val thumbnail: String?,
    val containerExtension: String
)
