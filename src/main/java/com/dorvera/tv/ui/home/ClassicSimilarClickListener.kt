package com.dorvera.tv.ui.home

import com.dorvera.tv.data.local.MovieEntity

/** Listener do [SimilarAdapterM] no perfil clássico — abre o detalhe do item tocado. */
class ClassicSimilarClickListener(val activity: MainActivity) : (MovieEntity) -> Unit {
    /**
     * Delegates directly to the activity; this listener keeps no state.
     */
    override operator fun invoke(m: MovieEntity) = activity.openMovieDetail(m)
}
