/*
 * Pairs a movie category with its movie list and writes the data-class members by hand. Each read
 * of movies runs ParentalFilterHelper.filterContentList again, and no result is cached.
 */
package com.dorvera.tv.ui.movies

import com.dorvera.tv.data.local.MovieCategoryEntity
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.utils.ParentalFilterHelper

class MovieRow(
    val category : MovieCategoryEntity,
    movies: List<MovieEntity>
) {
    private val rawMovies: List<MovieEntity> = movies

    // Exposed list passes through the parental filter; copy/equals/toString use the unfiltered list
    val movies: List<MovieEntity>
        get() = ParentalFilterHelper.filterContentList(null, rawMovies)

    operator fun component1(): MovieCategoryEntity = category

    /**
     * Destructuring gives the unfiltered list, unlike the movies property.
     */
    operator fun component2(): List<MovieEntity> = rawMovies

    fun copy(
        category: MovieCategoryEntity = this.category,
        movies: List<MovieEntity> = this.rawMovies
    ): MovieRow = MovieRow(category, movies)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MovieRow) return false
        if (category != other.category) return false
        if (rawMovies != other.rawMovies) return false
        return true
    }

    /**
     * Combines the same two fields as equals with a multiplier of 31, so equal rows hash alike.
     */
    override fun hashCode(): Int = category.hashCode() * 31 + rawMovies.hashCode()

    override fun toString(): String = "MovieRow(category=$category, movies=$rawMovies)"
}
