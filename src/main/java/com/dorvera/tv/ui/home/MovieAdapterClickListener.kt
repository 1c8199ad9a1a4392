package com.dorvera.tv.ui.home

import com.dorvera.tv.data.local.MovieEntity

/** Listener do [MovieAdapter] da grade de similares no perfil "Moderno" — abre o detalhe
 *  do filme tocado. */
class MovieAdapterClickListener(val activity: MainActivity) : (MovieEntity) -> Unit {
    /**
     * Delegates directly to the activity; this listener keeps no state.
     */
    override operator fun invoke(m: MovieEntity) = activity.openMovieDetail(m)
}
