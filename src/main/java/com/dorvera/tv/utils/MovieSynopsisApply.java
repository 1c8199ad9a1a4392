/*
 * Sets a fetched synopsis on a TextView; MovieSynopsisFetch posts it to that view so it runs on
 * the UI thread.
 */
package com.dorvera.tv.utils;

import android.widget.TextView;

final class MovieSynopsisApply implements Runnable {

    private final TextView target;
    private final String synopsis;

    MovieSynopsisApply(TextView target, String synopsis) {
        this.target = target;
        this.synopsis = synopsis;
    }

    @Override
    public void run() {
        target.setText(synopsis);
    }
}
