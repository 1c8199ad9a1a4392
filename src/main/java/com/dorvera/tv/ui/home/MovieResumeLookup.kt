/*
 * Looks up saved playback progress for one movie and writes it into Ref boxes owned by the caller,
 * so the caller can read the resume point afterwards.
 */
package com.dorvera.tv.ui.home

import android.widget.TextView
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.repository.Result
import kotlin.jvm.internal.Ref

class MovieResumeLookup(val activity: MainActivity, val movieResumeSecs: Ref.IntRef, val movieSavedExt: Ref.ObjectRef<String?>, val tvPlayLabel: TextView?, val movie: MovieEntity) {
    suspend operator fun invoke() {
        val wh = activity.repository.getContinueWatching()
        if (wh is Result.Success) {
            val item = wh.data.items?.find { it.contentId == movie.streamId.toString() && it.contentType == "movie" }
            // Only a match with progress above zero counts; otherwise the refs and the label stay
            // unchanged.
            if (item != null && item.progressSeconds > 0) {
                movieResumeSecs.element = item.progressSeconds
                // An empty extension is stored as null.
                movieSavedExt.element = item.episodeExt?.takeIf { it.isNotEmpty() }
                tvPlayLabel?.text = "Continuar"
            }
        }
    }
}
