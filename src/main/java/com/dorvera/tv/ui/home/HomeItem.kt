/*
 * Models each home-screen row as one closed variant carrying the data that row shows. The two
 * section variants keep their constructor list as given and run it through
 * ParentalFilterHelper.filterContentList on each read of their public list.
 */
package com.dorvera.tv.ui.home

import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.model.Recommendation
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.utils.ParentalFilterHelper

sealed class HomeItem {
    data class Hero(val recommendations: List<Recommendation>) : HomeItem()
    data class ContinueWatching(val items: List<WatchHistoryItem>) : HomeItem()
    /**
     * Generated equals and hashCode use rawMovies, so two sections compare by their unfiltered
     * lists.
     */
    data class MovieSection(val title: String, private val rawMovies: List<MovieEntity>) : HomeItem() {
        // Parental filter is applied on every read; the stored list stays unfiltered
        val movies: List<MovieEntity> get() = ParentalFilterHelper.filterContentList(null, rawMovies)

        override fun toString(): String = "MovieSection(title=$title, movies=$rawMovies)"
    }
    data class SeriesSection(val title: String, private val rawSeries: List<SeriesEntity>) : HomeItem() {
        // Parental filter is applied on every read; the stored list stays unfiltered
        val series: List<SeriesEntity> get() = ParentalFilterHelper.filterContentList(null, rawSeries)

        /**
         * Prints the unfiltered list, not the filtered series getter.
         */
        override fun toString(): String = "SeriesSection(title=$title, series=$rawSeries)"
    }
    /**
     * Unlike the section variants, recommendation rows expose their lists without the parental
     * filter.
     */
    data class RecommendedMovies(val title: String, val recommendations: List<Recommendation>) : HomeItem()
    data class RecommendedSeries(val title: String, val recommendations: List<Recommendation>) : HomeItem()
}
