/*
 * Activity that inflates activity_movies in onCreate and then calls finish, so it never stays open
 * after creation.
 */
package com.dorvera.tv.ui.movies

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Sets its layout and closes itself immediately. */
class MoviesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.dorvera.tv.R.layout.activity_movies)
        finish()
    }
}
