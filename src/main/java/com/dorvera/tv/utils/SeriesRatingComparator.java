/*
 * Sorts SeriesEntity objects by their rating text read as a number, highest first. A rating that
 * is null, unparseable such as "7,5", or on a null entity counts as 0.0. So ratings "8.1", "abc"
 * and "9" sort as 9, 8.1, then abc.
 */
package com.dorvera.tv.utils;

import com.dorvera.tv.data.local.SeriesEntity;

import java.util.Comparator;

public final class SeriesRatingComparator implements Comparator<SeriesEntity> {

    @Override
    public int compare(SeriesEntity seriesA,
                       SeriesEntity seriesB) {

        double
                ratingA =
                0.0;

        double
                ratingB =
                0.0;

        /*
         * -----------------------------------------
         * RATING SERIE A
         * -----------------------------------------
         */

        try {

            String
                    valueA =
                    seriesA.getRating();

            if (
                    valueA != null
            ) {

                // Double.parseDouble ignores surrounding whitespace. The catch swallows both parse
                // failures and the exception from a null entity, leaving the 0.0 start value.
                ratingA =
                        Double.parseDouble(
                                valueA
                        );
            }

        } catch (
                Exception ignored
        ) {
        }

        /*
         * -----------------------------------------
         * RATING SERIE B
         * -----------------------------------------
         */

        try {

            String
                    valueB =
                    seriesB.getRating();

            if (
                    valueB != null
            ) {

                ratingB =
                        Double.parseDouble(
                                valueB
                        );
            }

        } catch (
                Exception ignored
        ) {
        }

        /*
         * -----------------------------------------
         * ORDEN DESCENDENTE
         * MAYOR PRIMERO
         * -----------------------------------------
         */

        return Double.compare(
                ratingB,
                ratingA
        );
    }
}
