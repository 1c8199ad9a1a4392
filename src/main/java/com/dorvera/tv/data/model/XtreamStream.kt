package com.dorvera.tv.data.model

import com.google.gson.annotations.SerializedName

/**
 * A live channel of the IPTV line. num and tvArchive are nullable because cached rows may lack them.
 */
data class XtreamStream(
    @SerializedName("num") val num: Int?,
    @SerializedName("name") val name: String,
    @SerializedName("stream_id") val streamId: Int,
    @SerializedName("stream_icon") val streamIcon: String?,
    @SerializedName("epg_channel_id") val epgChannelId: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("tv_archive") val tvArchive: Int?
)
