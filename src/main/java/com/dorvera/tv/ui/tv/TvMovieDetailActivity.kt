/*
 * Shows a TV detail screen for one movie whose fields arrive as Intent extras written by
 * startClassicDirect358. onCreate fills the views from those extras, then starts three independent
 * coroutines on the lifecycle scope: one reads continue-watching history to reveal the delete
 * button and relabel play, one loads favorite state and the similar-movies row, and the play click
 * re-reads history to choose a stream extension and resume position. Two dialog listener classes
 * carry the resolved URL and position into TvPlayerActivity. D-pad key listeners move focus
 * between the action buttons and the similar row, and isFavorite is the only mutable field, shared
 * by the favorite loader and the toggle button.
 */
package com.dorvera.tv.ui.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dorvera.tv.R
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.model.SyncResponse
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.patch.ClassicParental358
import com.dorvera.tv.utils.ContentUi351
import com.dorvera.tv.utils.MovieSynopsisLoader
import com.dorvera.tv.utils.Perf352
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.launch
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

class TvMovieDetailActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager
    private lateinit var cacheRepository: CacheRepository
    private lateinit var repository: AppRepository
    /**
     * Stays false until getFavorites succeeds; the favorite button then flips it locally after
     * each toggleFavorite call.
     */
    private var isFavorite = false

    companion object {
        /**
         * These keys are written by startClassicDirect358 and read back in onCreate, so both sides
         * must use the same constant; the year extra travels under the key release_date.
         */
        private const val EXTRA_STREAM_ID   = "stream_id"
        private const val EXTRA_NAME        = "name"
        private const val EXTRA_STREAM_ICON = "stream_icon"
        private const val EXTRA_RATING      = "rating"
        private const val EXTRA_YEAR        = "release_date"
        private const val EXTRA_GENRE       = "genre"
        private const val EXTRA_PLOT        = "plot"
        private const val EXTRA_CATEGORY_ID = "category_id"
        private const val EXTRA_CONTAINER   = "container"

        /** público: abre el detalle de película directamente. */
        fun startClassicDirect358(context: Context, movie: MovieEntity) {
            // onCreate reads the stream id with getIntExtra, so a missing id becomes 0, and the
            // string extras come back as null when absent.
            context.startActivity(Intent(context, TvMovieDetailActivity::class.java).apply {
                putExtra(EXTRA_STREAM_ID,   movie.streamId)
                putExtra(EXTRA_NAME,        movie.name)
                putExtra(EXTRA_STREAM_ICON, movie.streamIcon)
                putExtra(EXTRA_RATING,      movie.rating)
                putExtra(EXTRA_YEAR,        movie.releaseDate)
                putExtra(EXTRA_GENRE,       movie.genre)
                putExtra(EXTRA_PLOT,        movie.plot)
                putExtra(EXTRA_CATEGORY_ID, movie.categoryId)
                putExtra(EXTRA_CONTAINER,   movie.containerExtension)
            })
        }

        // Punto de entrada para abrir el detalle en TV.
        fun start(context: Context, movie: MovieEntity) {
            // Passes the companion itself, the context, the movie and 0 to
            // ClassicParental358.openTv; clicks on similar-movie cards also come through here.
            ClassicParental358.openTv(this, context, movie, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_movie_detail)

        // The lateinit fields must be set here, before any listener or coroutine uses them;
        // XtreamService and AppRepository share the same SessionManager.
        sessionManager  = SessionManager(this)
        val xtreamService = XtreamService(sessionManager)
        cacheRepository = CacheRepository(this, xtreamService)
        repository = AppRepository(sessionManager)

        // ── Datos del intent ──────────────────────────────────────────────────
        val streamId   = intent.getIntExtra(EXTRA_STREAM_ID, 0)
        val name       = intent.getStringExtra(EXTRA_NAME) ?: ""
        val streamIcon = intent.getStringExtra(EXTRA_STREAM_ICON)
        val rating     = intent.getStringExtra(EXTRA_RATING)
        val year       = intent.getStringExtra(EXTRA_YEAR)
        val genre      = intent.getStringExtra(EXTRA_GENRE)
        val plot       = intent.getStringExtra(EXTRA_PLOT)
        val categoryId = intent.getStringExtra(EXTRA_CATEGORY_ID)
        // A missing container falls back to mp4, the last choice for the stream extension when
        // play is pressed.
        val container  = intent.getStringExtra(EXTRA_CONTAINER) ?: "mp4"

        // ── Referencias de Views ────────────────────────────────────────────
        val ivBg = findViewById<android.widget.ImageView>(R.id.tvMovieDetailBg)
        val ivPoster = findViewById<android.widget.ImageView>(R.id.tvMovieDetailBackdrop)
        val tvTitle = findViewById<android.widget.TextView>(R.id.tvMovieDetailTitle)
        val tvRating = findViewById<android.widget.TextView>(R.id.tvMovieDetailRating)
        val tvYear = findViewById<android.widget.TextView>(R.id.tvMovieDetailYear)
        val tvGenre = findViewById<android.widget.TextView>(R.id.tvMovieDetailGenre)
        val tvPlot = findViewById<android.widget.TextView>(R.id.tvMovieDetailPlot)
        val btnPlay = findViewById<android.widget.LinearLayout>(R.id.tvMovieDetailBtnPlay)
        val btnFav = findViewById<android.widget.LinearLayout>(R.id.tvMovieDetailBtnFav)
        val btnBack = findViewById<android.widget.LinearLayout>(R.id.tvMovieDetailBtnBack)
        val btnDelete = findViewById<android.widget.LinearLayout>(R.id.tvMovieDetailBtnDelete)
        val favIcon = findViewById<android.widget.ImageView>(R.id.tvMovieDetailFavIcon)
        val rvSimilar = findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tvMovieDetailSimilarRv)
        val tvSimilarTitle = findViewById<android.widget.TextView>(R.id.tvMovieDetailSimilarTitle)

        // ── Populate UI ─────────────────────────────────────────────────────
        tvTitle.text = name
        // Example: rating 7.5 shows as ★ 7.5, while null, an empty string or the literal 0 leave
        // the label blank.
        tvRating.text = rating?.let { if (it.isNotEmpty() && it != "0") "★ $it" else "" } ?: ""
        // Keeps only the first four characters, so 2019-05-03 shows as 2019; a shorter value is
        // shown whole.
        tvYear.text = year?.take(4) ?: ""
        tvGenre.text = genre ?: ""
        tvPlot.text = plot ?: "Sinopsis no disponible para este título."
        // Carga la sinopsis del título
        MovieSynopsisLoader.load(this, streamId, tvPlot)
        
        // The same icon feeds both the poster and the background; with a null or empty icon
        // neither image is loaded and the layout defaults remain.
        if (!streamIcon.isNullOrEmpty()) {
            Glide.with(this).load(streamIcon).centerCrop().into(ivPoster)
            Glide.with(this).load(streamIcon).centerCrop().into(ivBg)
        }

        // ── Listeners ───────────────────────────────────────────────────────
        btnPlay.setOnClickListener {
            // ── Verificar si hay progreso previo y mostrar diálogo ────────────
            lifecycleScope.launch {
                // A fresh service is built on every click from the shared sessionManager.
                val service = XtreamService(sessionManager)
                
                // ── PRE-FETCH para conocer el progreso y la extensión real ──
                val progressItemResult = repository.getContinueWatching()
                // A failed result, null items or no match with the stream id as text, type movie
                // and positive progress all give null, which makes the movie play from the start.
                val progressItem = (progressItemResult as? Result.Success<SyncResponse>)?.data?.items
                    ?.find { it.contentId == streamId.toString() && it.contentType == "movie" && it.progressSeconds > 0 }

                // Prioridad de extensión: 1. Historial, 2. Intent, 3. Default mp4
                val realExtension = progressItem?.episodeExt?.takeIf { it.isNotEmpty() } ?: container
                
                val mUrl = service.getMovieStreamUrl(streamId, realExtension)
                val rSecs = progressItem?.progressSeconds?.toLong() ?: 0L

                val mId = streamId.toString()
                val mName = name
                val mIcon = streamIcon ?: ""

                // Positive saved progress asks whether to resume or restart; otherwise the player
                // opens directly at 0 seconds.
                if (rSecs > 0) {
                    AlertDialog.Builder(this@TvMovieDetailActivity)
                        .setTitle("Continuar viendo")
                        .setMessage("Tienes un punto de reproducción guardado. ¿Cómo deseas reproducir?")
                        .setPositiveButton("Reanudar", MovieResumeContinueClick(this@TvMovieDetailActivity, mId, mName, mUrl, rSecs, mIcon))
                        .setNegativeButton("Desde el inicio", MovieResumeStartClick(this@TvMovieDetailActivity, mId, mName, mUrl, mIcon))
                        .setCancelable(true)
                        .show()
                } else {
                    TvPlayerActivity.start(this@TvMovieDetailActivity, mId, mName, mUrl, false, rSecs, mIcon)
                }
            }
        }


        btnBack.setOnClickListener { finish() }

        // Verificar si hay progreso para mostrar el botón de borrar y cambiar texto
        lifecycleScope.launch {
            // This query is separate from the one made on play, so the button state reflects
            // history only as it was when the screen opened.
            val result = repository.getContinueWatching()
            val hasProgress = if (result is Result.Success) {
                result.data.items?.any { it.contentId == streamId.toString() && it.contentType == "movie" && it.progressSeconds > 0 } ?: false
            } else false
            
            if (hasProgress) {
                btnDelete.visibility = View.VISIBLE
                // Cambiar el texto del botón play
                val container = btnPlay.getChildAt(1) as? android.widget.TextView
                container?.text = "Reanudar"
            }
        }

        btnDelete.setOnClickListener {
            lifecycleScope.launch {
                // The button is hidden and the toast shown once deleteFromHistory returns, without
                // reading any result from it.
                repository.deleteFromHistory(streamId.toString())
                btnDelete.visibility = View.GONE
                Toast.makeText(this@TvMovieDetailActivity, "Eliminado de Continuar viendo", Toast.LENGTH_SHORT).show()
            }
        }

        // ── Navegación D-Pad: conectar AMBAS secciones ──
        fun wireArrowDown(fromBtn: android.view.View) {
            // On key-down of DPAD_DOWN focus jumps into the similar row only while it is visible
            // and the event is consumed; otherwise false lets normal focus search handle it.
            fromBtn.setOnKeyListener { _, keyCode, event ->
                if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                    keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (rvSimilar.visibility == android.view.View.VISIBLE) {
                        rvSimilar.requestFocus(); true
                    } else false
                } else false
            }
        }
        // Only play, favorite and back are wired; the delete button keeps default focus behavior.
        wireArrowDown(btnPlay)
        wireArrowDown(btnFav)
        wireArrowDown(btnBack)

        // DPAD_UP from the row always returns focus to play, whichever button was focused before.
        rvSimilar.setOnKeyListener { _, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                btnPlay.requestFocus(); true
            } else false
        }

        // Foco inicial en el botón de Play
        btnPlay.post { btnPlay.requestFocus() }

        // ── Cargar películas similares + estado de favoritos ────────────────
        lifecycleScope.launch {
            // 1. Check Favoritos
            val favResult = repository.getFavorites()
            // If the favorites request fails, isFavorite stays false and the icon keeps its layout
            // tint.
            if (favResult is Result.Success) {
                isFavorite = favResult.data.favorites?.any { it.contentId == streamId.toString() && it.contentType == "movie" } ?: false
                updateFavIcon(favIcon)
            }

            // 2. Similares rápido
            val all = cacheRepository.getMovies(categoryId)
            // Drops the current movie from its own category list so it never appears as similar to
            // itself.
            val fast = all.filter { it.streamId != streamId }
            // The list comes from Perf352.similarAsync, given the filtered movies and this
            // coroutine's continuation.
            val localSimilar = suspendCoroutineUninterceptedOrReturn<List<MovieEntity>> { c -> Perf352.similarAsync(fast, c, c) }
            
            if (localSimilar.isNotEmpty()) {
                // Tapping a similar card goes through start, opening another detail screen; the
                // two empty lambdas ignore the adapter's other callbacks.
                val simAdapter = TvCardAdapter(localSimilar, TvRowType.MOVIES, { m -> start(this@TvMovieDetailActivity, m) }, {}, {})
                rvSimilar.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@TvMovieDetailActivity, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
                rvSimilar.adapter = simAdapter
                rvSimilar.visibility = android.view.View.VISIBLE
                tvSimilarTitle.visibility = android.view.View.VISIBLE
            } else {
                // Hiding the row also disables the DPAD_DOWN hand-off, since wireArrowDown checks
                // its visibility.
                rvSimilar.visibility = android.view.View.GONE
                tvSimilarTitle.visibility = android.view.View.GONE
            }
        }

        // Click en favorito
        btnFav.setOnClickListener {
            lifecycleScope.launch {
                // isFavorite is inverted after toggleFavorite returns, without checking its
                // outcome, so the icon tracks local state.
                repository.toggleFavorite(streamId.toString(), "movie", name, streamIcon)
                isFavorite = !isFavorite
                updateFavIcon(favIcon)
            }
        }

        ContentUi351.bindDetailSimilar(this)
    }

    private fun updateFavIcon(favIcon: android.widget.ImageView) {
        // ARGB colors: red when favorite, white otherwise; toInt is needed because these literals
        // exceed Int range and are typed as Long.
        favIcon.setColorFilter(if (isFavorite) 0xFFEF4444.toInt() else 0xFFFFFFFF.toInt())
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // BACK and ESCAPE both close the screen and consume the key; every other key goes to the
        // default handling.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Holds everything the resume choice needs, so the dialog can start the player at the saved
     * position.
     */
    private class MovieResumeContinueClick(
        private val context: Context,
        private val contentId: String,
        private val name: String,
        private val url: String,
        private val resumeSecs: Long,
        private val icon: String
    ) : android.content.DialogInterface.OnClickListener {
        override fun onClick(di: android.content.DialogInterface?, i: Int) {
            TvPlayerActivity.start(context, contentId, name, url, false, resumeSecs, icon)
        }
    }

    /**
     * Same data without a position; it always starts the player at 0 seconds.
     */
    private class MovieResumeStartClick(
        private val context: Context,
        private val contentId: String,
        private val name: String,
        private val url: String,
        private val icon: String
    ) : android.content.DialogInterface.OnClickListener {
        override fun onClick(di: android.content.DialogInterface?, i: Int) {
            TvPlayerActivity.start(context, contentId, name, url, false, 0L, icon)
        }
    }
}
