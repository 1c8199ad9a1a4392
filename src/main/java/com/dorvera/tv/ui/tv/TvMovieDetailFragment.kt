/*
 * Binds a movie detail screen onto an already inflated view. load() fills the text and images from
 * the MovieEntity, wires the buttons and D-pad keys, and gives the Play button initial focus. It
 * then reads the favorites list in the background and tints the heart icon. The isFavorite flag is
 * shared by that initial fetch and the favorite button's click, and updateFavIcon reads it. Each
 * call to load registers the listeners again and starts another favorites fetch.
 */
package com.dorvera.tv.ui.tv

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.SessionManager

import kotlinx.coroutines.launch

/**
 * TvMovieDetailFragment — pantalla de detalle de película.
 *
 * • Fondo y póster con la imagen de la película
 * • Título, rating, año, géneros, sinopsis
 * • Botón ▶ Reproducir (autofoco)
 * • Botón ♥ Mi lista
 * • D-pad abajo → similares; arriba desde similares → Reproducir
 * • BACK → onBack()
 */
class TvMovieDetailFragment(
    private val activity: AppCompatActivity,
    private val view: View,
    private val movie: MovieEntity,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository,
    private val onPlay: (MovieEntity) -> Unit,
    private val onBack: () -> Unit,
    private val onSimilarClick: (MovieEntity) -> Unit = {}
) {
    // The repository is built from sessionManager for each instance, and here it serves only the
    // favorites calls.
    private val repository = AppRepository(sessionManager)
    // The flag starts false, so the heart stays white until the fetch succeeds; a failed fetch
    // leaves it false.
    private var isFavorite = false

    fun load() {
        val ivBg = view.findViewById<ImageView>(R.id.tvMovieDetailBg)
        val ivPoster = view.findViewById<ImageView>(R.id.tvMovieDetailBackdrop)
        val tvTitle = view.findViewById<TextView>(R.id.tvMovieDetailTitle)
        val tvRating = view.findViewById<TextView>(R.id.tvMovieDetailRating)
        val tvYear = view.findViewById<TextView>(R.id.tvMovieDetailYear)
        val tvGenre = view.findViewById<TextView>(R.id.tvMovieDetailGenre)
        val tvPlot = view.findViewById<TextView>(R.id.tvMovieDetailPlot)
        val btnPlay = view.findViewById<LinearLayout>(R.id.tvMovieDetailBtnPlay)
        val btnFav = view.findViewById<LinearLayout>(R.id.tvMovieDetailBtnFav)
        val btnBack = view.findViewById<LinearLayout>(R.id.tvMovieDetailBtnBack)
        val favIcon = view.findViewById<ImageView>(R.id.tvMovieDetailFavIcon)
        val rvSimilar = view.findViewById<RecyclerView>(R.id.tvMovieDetailSimilarRv)
        val tvSimilarTitle = view.findViewById<TextView>(R.id.tvMovieDetailSimilarTitle)
        // ── Datos ──────────────────────────────────────────────────────────────
        tvTitle.text  = movie.name
        // An empty rating or the exact string "0" shows nothing, so "7.5" becomes "★ 7.5", while
        // "0" and null both give a blank label.
        tvRating.text = movie.rating?.let { if (it.isNotEmpty() && it != "0") "★ $it" else "" } ?: ""
        // take(4) keeps the year of a date such as "2019-05-03", giving "2019"; a string shorter
        // than four characters is kept whole.
        tvYear.text   = movie.releaseDate?.take(4) ?: ""
        tvGenre.text  = movie.genre ?: ""
        // Only a null plot gets the fallback text; an empty plot stays empty.
        tvPlot.text   = movie.plot  ?: "Sinopsis no disponible para este título."

        // Imágenes
        if (!movie.streamIcon.isNullOrEmpty()) {
            // The same image fills both the poster and the background. When streamIcon is null or
            // empty, neither view is loaded and each keeps whatever the layout set.
            Glide.with(activity).load(movie.streamIcon).centerCrop().into(ivPoster)
            Glide.with(activity).load(movie.streamIcon).centerCrop().into(ivBg)
        }

        // ── Botones ────────────────────────────────────────────────────────────
        btnPlay.setOnClickListener { onPlay(movie) }
        btnBack.setOnClickListener { onBack() }

        // Animación de foco
        listOf(btnPlay, btnFav, btnBack).forEach { btn ->
            btn.setOnFocusChangeListener { v, hasFocus ->
                v.animate().scaleX(if (hasFocus) 1.06f else 1.00f)
                    .scaleY(if (hasFocus) 1.06f else 1.00f)
                    .setDuration(150).start()
            }
        }

        // D-pad abajo → similares (si están visibles), BACK → volver
        val btnDownListener = View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                // Keys are handled only on ACTION_DOWN, and returning true consumes the key. Down
                // moves to the similar row only while it is visible; otherwise it returns false so
                // the default focus search runs.
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> { onBack(); true }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (rvSimilar.visibility == View.VISIBLE) {
                            rvSimilar.requestFocus(); true
                        } else false
                    }
                    else -> false
                }
            } else false
        }

        // All three buttons share one listener, so BACK and ESCAPE close the screen from any of
        // them.
        btnPlay.setOnKeyListener(btnDownListener)
        btnFav.setOnKeyListener(btnDownListener)
        btnBack.setOnKeyListener(btnDownListener)

        // En similares: BACK → volver, arriba → botón de Reproducir
        rvSimilar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                        onBack(); true
                    }
                    // Up from anywhere in the similar row always jumps straight to Play, whichever
                    // button was focused before.
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        btnPlay.requestFocus(); true
                    }
                    else -> false
                }
            } else false
        }

        // Foco inicial: Reproducir
        btnPlay.post { btnPlay.requestFocus() }

        // ── Favorito ───────────────────────────────────────────────────────────
        activity.lifecycleScope.launch {
            // The fetch runs in the activity's lifecycleScope and is cancelled with it. On a
            // non-success result the icon is left unchanged.
            val res = repository.getFavorites()
            if (res is Result.Success) {
                // A favorite matches on the streamId as a string and the type "movie"; a null list
                // counts as not favorite.
                isFavorite = res.data.favorites?.any {
                    it.contentId == movie.streamId.toString() && it.contentType == "movie"
                } ?: false
                updateFavIcon(favIcon)
            }
        }

        btnFav.setOnClickListener {
            activity.lifecycleScope.launch {
                // The local flag is inverted once this call returns, without reading its result.
                repository.toggleFavorite(
                    movie.streamId.toString(), "movie", movie.name, movie.streamIcon
                )
                isFavorite = !isFavorite
                updateFavIcon(favIcon)
            }
        }

        // ── Similares ──────────────────────────────────────────────────────────
        ContentUi351.bindDetailSimilar(this)
    }

    // The heart is tinted red when isFavorite is set and white otherwise.
    private fun updateFavIcon(favIcon: ImageView) {
        favIcon.setColorFilter(
            if (isFavorite) android.graphics.Color.parseColor("#EF4444")
            else            android.graphics.Color.WHITE
        )
    }
}
