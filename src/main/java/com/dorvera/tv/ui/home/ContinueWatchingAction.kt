/*
 * Finds this series' entries in the continue-watching list, stores their progress in a shared
 * reference, and shows a resume button when one has progress. Results other than Result.Success
 * leave everything unchanged.
 */
package com.dorvera.tv.ui.home

import android.widget.LinearLayout
import android.widget.TextView
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.repository.Result
import kotlin.jvm.internal.Ref

class ContinueWatchingAction(
    private val activity: MainActivity,
    private val episodeProgress: Ref.ObjectRef<Map<String, Int>>,
    private val btnContinue: LinearLayout?,
    private val tvContinueLabel: TextView?,
    private val series: SeriesEntity
) {

    suspend operator fun invoke() {
        when (val result = activity.repository.getContinueWatching()) {
            is Result.Success -> {
                val seriesItems = result.data.items
                    ?.filter {
                        // Only series items whose name before " - T" matches this series, ignoring
                        // case, are kept; for "Dark - T1 - E3" the compared part is "Dark".
                        it.contentType == "series" &&
                            it.contentName.substringBefore(" - T").trim()
                                .equals(series.name.trim(), ignoreCase = true)
                    }
                    ?: emptyList()

                // Maps contentId to progressSeconds; if a contentId repeats, the last item's value
                // wins.
                episodeProgress.element = seriesItems
                    .associate { it.contentId to it.progressSeconds }

                // The first item in list order with progress above zero is the one resumed.
                val lastWatched = seriesItems.firstOrNull { it.progressSeconds > 0 }

                if (lastWatched != null && btnContinue != null) {
                    // The text after the first " - " is used, so "Dark - T1 - E3" gives "T1 - E3";
                    // with no separator it is empty and the label is just "Continuar".
                    val episodeName = lastWatched.contentName.substringAfter(" - ", "").trim()

                    tvContinueLabel?.text = if (episodeName.isNotEmpty()) {
                        "Continuar $episodeName"
                    } else {
                        "Continuar"
                    }

                    btnContinue.visibility = android.view.View.VISIBLE
                    btnContinue.setOnClickListener {
                        activity.playResumeContent(lastWatched)
                    }
                }
            }

            else -> Unit
        }
    }
}
