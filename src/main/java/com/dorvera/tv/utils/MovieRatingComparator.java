/*
 * Orders movies by numeric rating, highest first, treating a null or unparseable rating as 0.
 */
package com.dorvera.tv.utils;

import com.dorvera.tv.data.local.MovieEntity;

import java.util.Comparator;

/**
 * Shared comparator for sorting movies from highest to lowest rating.
 */
public final class MovieRatingComparator implements Comparator<MovieEntity> {

    @Override
    public int compare(MovieEntity primary, MovieEntity secondary) {
        double firstRating = 0d;
        double secondRating = 0d;
        try {
            String rating = primary.getRating();
            if (rating != null) {
                firstRating = Double.parseDouble(rating);
            }
        } catch (Exception ignored) {
        }
        try {
            String rating = secondary.getRating();
            if (rating != null) {
                secondRating = Double.parseDouble(rating);
            }
        } catch (Exception ignored) {
        }
        // The arguments are swapped for descending order: "8.5" against "7" gives compare(7.0,
        // 8.5) < 0, so the 8.5 movie sorts first.
        return Double.compare(secondRating, firstRating);
    }
}
