/*
 * Holds one series category together with its series, and writes out by hand the members a data
 * class would generate, so that the stored list and the list readers see stay separate.
 */
package com.dorvera.tv.ui.series

import com.dorvera.tv.data.local.SeriesCategoryEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.utils.ParentalFilterHelper

// The public list goes through the parental filter; copy, destructuring,
// equality and toString work on the unfiltered list.
class SeriesRow(
    val category: SeriesCategoryEntity,
    seriesList: List<SeriesEntity>
) {
    private val rawSeriesList: List<SeriesEntity> = seriesList

    /**
     * The getter runs the filter on every read and stores nothing, so each access reflects what
     * the filter decides at that moment.
     */
    val seriesList: List<SeriesEntity>
        get() = ParentalFilterHelper.filterContentList(null, rawSeriesList)

    operator fun component1(): SeriesCategoryEntity = category

    /**
     * Destructuring returns the stored list, so `val (c, list) = row` skips the filter, unlike
     * `row.seriesList`.
     */
    operator fun component2(): List<SeriesEntity> = rawSeriesList

    fun copy(
        category: SeriesCategoryEntity = this.category,
        seriesList: List<SeriesEntity> = this.rawSeriesList
    ): SeriesRow = SeriesRow(category, seriesList)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SeriesRow) return false
        if (category != other.category) return false
        if (rawSeriesList != other.rawSeriesList) return false
        return true
    }

    /**
     * Agrees with equals: rows with the same category and the same raw list hash alike, even when
     * their filtered lists would differ.
     */
    override fun hashCode(): Int = category.hashCode() * 31 + rawSeriesList.hashCode()

    override fun toString(): String = "SeriesRow(category=$category, seriesList=$rawSeriesList)"
}
