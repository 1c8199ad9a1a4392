/*
 * Gson model of a recommendations reply; each read of the public list runs the parental filter
 * again over the private raw list.
 */
package com.dorvera.tv.data.model

import com.dorvera.tv.utils.ParentalFilterHelper
import com.google.gson.annotations.SerializedName

/**
 * count is kept as the server sent it and is not adjusted by the filter.
 */
data class RecommendationsResponse(
    val success: Boolean,
    val mode: String,
    val count: Int,
    @SerializedName("recommendations") private val rawRecommendations: List<Recommendation>
) {
    // Recommendations are passed through the parental filter before being exposed.
    val recommendations: List<Recommendation>
        get() = ParentalFilterHelper.filterRecommendations(null, rawRecommendations)

    /**
     * Shows the unfiltered list.
     */
    override fun toString(): String =
        "RecommendationsResponse(success=$success, mode=$mode, count=$count, recommendations=$rawRecommendations)"
}
