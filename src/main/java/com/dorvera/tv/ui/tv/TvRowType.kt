/*
 * Row kinds; TvRowAdapter uses each ordinal as its view type.
 */
package com.dorvera.tv.ui.tv

enum class TvRowType { HERO, MOVIES, SERIES, LIVE, TOP10_MOVIES, TOP10_SERIES, CONTINUE, MOVIE_CATEGORIES, SERIES_CATEGORIES }
