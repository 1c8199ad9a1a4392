/*
 * On each text change, keeps the movies in allMovies whose names contain the typed text, ignoring
 * case, and submits them to the adapter. It reads allMovies.element on every change, so it always
 * filters the list the loader last stored.
 */
package com.dorvera.tv.ui.home

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.ui.movies.MovieAdapter

import kotlin.jvm.internal.Ref

class MovieCategoryFilterWatcher(
    private val allMovies: Ref.ObjectRef<List<MovieEntity>>,
    private val adapter: MovieAdapter,
    private val layoutEmpty: LinearLayout,
    private val progress: ProgressBar,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun afterTextChanged(s: Editable?) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null text counts as empty, so the full list is shown.
        val query = s?.toString() ?: ""
        val filtered = if (query.isEmpty()) allMovies.element
        else allMovies.element.filter { it.name.contains(query, ignoreCase = true) }
        adapter.submitList(filtered)
        // The empty state shows only once loading has finished.
        layoutEmpty.visibility =
            if (filtered.isEmpty() && progress.visibility == View.GONE) View.VISIBLE else View.GONE
    }
}
