/*
 * Builds a two-pane movie browser inside an existing view, with a searchable category list on one
 * side and a five-column poster grid on the other. load() wires both adapters and both search
 * boxes. It then starts a coroutine that reads favorite and continue-watching ids from
 * AppRepository, and cached categories and counts from CacheRepository, to fill the category list.
 * Picking a category passes through ClassicParental358.guarded with the name of
 * invokeClassicDirect358, the method that leads to loadCategory. loadCategory fills the grid from
 * the cache and keeps the result in currentMovies for the content filter. load() has to run first,
 * because it assigns the lateinit adapters that everything else uses.
 */
package com.dorvera.tv.ui.tv

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.lifecycleScope

import com.dorvera.tv.R
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.local.MovieEntity
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.patch.ClassicParental358
import com.dorvera.tv.utils.SessionManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Not a Fragment subclass: it holds the activity and an already inflated view and drives them
 * directly.
 */
class TvMoviesClassicFragment(
    val activity: TvMainActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository
) {
    private val repository = AppRepository(sessionManager)
    private lateinit var catAdapter: TvClassicCategoryAdapter
    private lateinit var gridAdapter: TvCatGridAdapter
    /**
     * Coroutine for the category currently being loaded; loadCategory cancels it before starting
     * another.
     */
    private var loadJob: Job? = null

    /**
     * Full, unfiltered category list, including the synthetic rows; the category search always
     * filters from this.
     */
    private var allCats: List<TvCatItem> = emptyList()
    /**
     * Movies of the last loaded category; the content search filters this list, never the
     * adapter's current contents.
     */
    private var currentMovies: List<MovieEntity> = emptyList()
    private var favIds: MutableSet<String> = mutableSetOf()
    private var continueIds: List<String> = emptyList()

    /**
     * Parsed once on first use; if the session color cannot be parsed, a fixed fallback color is
     * used instead.
     */
    private val accent by lazy {
        try { Color.parseColor(sessionManager.getPrimaryColor()) } catch (_: Exception) { 0xFF2563EB.toInt() }
    }

    /**
     * Returns the Job of the initial data coroutine, since launch is the last expression of the
     * with block.
     */
    fun load(): Job = with(view) {
        val catSearch = findViewById<EditText>(R.id.tvClassicCatSearch)
        val catList = findViewById<VerticalGridView>(R.id.tvClassicCatList)
        val contentSearch = findViewById<EditText>(R.id.tvClassicContentSearch)
        val contentTitle = findViewById<TextView>(R.id.tvClassicContentTitle)
        val contentCount = findViewById<TextView>(R.id.tvClassicContentCount)
        val grid = findViewById<VerticalGridView>(R.id.tvClassicGrid)
        val welcome = findViewById<View>(R.id.tvClassicWelcome)
        val totalLabel = findViewById<TextView>(R.id.tvClassicTotal)

        gridAdapter = TvCatGridAdapter(
            items = emptyList(),
            accentColor = accent,
            columns = 5,
            onLeftEdge = { contentSearch.requestFocus() },
            onClick = { item -> if (item is MovieEntity) TvMovieDetailActivity.start(this@TvMoviesClassicFragment.activity, item) }
        )
        val cols = 5
        val spacing = (12 * activity.resources.displayMetrics.density).toInt()
        grid.apply {
            setNumColumns(cols)
            horizontalSpacing = spacing
            verticalSpacing = (18 * activity.resources.displayMetrics.density).toInt()
            adapter = gridAdapter
            // Runs after layout so width is known, e.g. width 1000, padding 20+20, density 2 gives
            // spacing 24, so 1000-40-96 = 864 and posterW = 172.
            post { val usableW = width - paddingLeft - paddingRight - spacing * (cols - 1); if (usableW > 0) gridAdapter.posterW = usableW / cols }
        }

        catAdapter = TvClassicCategoryAdapter(
            items = emptyList(),
            accentColor = accent,
            onReachTop = { catSearch.requestFocus() },
            onSelect = object : (TvCatItem) -> Unit {
                // ClassicParental358 is handed this object and the name of the method to run on it.
                override fun invoke(item: TvCatItem) {
                    ClassicParental358.guarded(this, item, "invokeClassicDirect358")
                }

                // This name must match the string passed to guarded on the line above, so renaming
                // it breaks category selection.
                fun invokeClassicDirect358(item: TvCatItem) {
                    loadCategoryDirect(item, contentTitle, contentCount, contentSearch, welcome, grid)
                }
            }
        )
        catList.apply {
            setNumColumns(1)
            setItemSpacing(0)
            focusScrollStrategy = VerticalGridView.FOCUS_SCROLL_ITEM
            adapter = catAdapter
        }

        // Case-insensitive substring match on the name; an empty query restores the full list.
        catSearch.addTextChangedListener(simpleWatcher { q ->
            catAdapter.update(if (q.isEmpty()) allCats else allCats.filter { it.name.contains(q, true) })
        })
        contentSearch.addTextChangedListener(simpleWatcher { q ->
            gridAdapter.update(if (q.isEmpty()) currentMovies else currentMovies.filter { it.name.contains(q, true) })
        })

        activity.lifecycleScope.launch {
            // Favorites and continue-watching are fetched before building the list because their
            // sizes decide whether those rows appear; a failed fetch leaves the previous values.
            when (val favResult = repository.getFavorites()) {
                is Result.Success -> favIds = favResult.data.favorites.orEmpty().filter { it.contentType == "movie" }.map { it.contentId }.toMutableSet()
                else -> Unit
            }
            when (val continueResult = repository.getContinueWatching()) {
                is Result.Success -> continueIds = continueResult.data.items.orEmpty().filter { it.contentType == "movie" }.map { it.contentId }
                else -> Unit
            }

            val cats = cacheRepository.getMovieCategories()
            val counts = cacheRepository.getMovieCategoryCounts().associate { it.categoryId to it.count }
            allCats = buildList {
                // Ids wrapped in double underscores are sentinels that loadCategory maps to
                // special queries instead of a category id.
                if (continueIds.isNotEmpty()) add(TvCatItem("__continue__", "Continuar viendo", continueIds.size))
                add(TvCatItem("__recent__", "Recién agregadas", 0))
                if (favIds.isNotEmpty()) add(TvCatItem("__favorites__", "Mis favoritos", favIds.size))
                cats.forEach { add(TvCatItem(it.categoryId, it.categoryName, counts[it.categoryId] ?: 0)) }
            }
            catAdapter.update(allCats)
            // Sums only real category counts, e.g. 12345 movies in 40 categories shows "12,345
            // películas · 40 categorías" with grouping from the default locale.
            val total = counts.values.sum()
            totalLabel?.text = if (total > 0) "${"%,d".format(total)} películas · ${cats.size} categorías" else "${cats.size} categorías"
        }
    }

    private fun loadCategory(
        item: TvCatItem,
        title: TextView,
        count: TextView,
        contentSearch: EditText,
        welcome: View,
        grid: VerticalGridView
    ) {
        // Cancels any load still running for a previously chosen category before this one starts.
        loadJob?.cancel()
        title.text = item.name
        count.text = "Cargando..."
        welcome.visibility = View.GONE
        grid.visibility = View.VISIBLE
        contentSearch.visibility = View.VISIBLE
        contentSearch.setText("")

        loadJob = activity.lifecycleScope.launch {
            // Sentinel ids read id lists or the 100 most recent movies; any other id is treated as
            // a cached category id.
            currentMovies = when (item.id) {
                "__favorites__" -> cacheRepository.getMoviesByIds(favIds.toList())
                "__continue__" -> cacheRepository.getMoviesByIds(continueIds)
                "__recent__" -> cacheRepository.getRecentMovies(100)
                else -> cacheRepository.getMoviesByCategory(item.id)
            }
            count.text = "${currentMovies.size} películas"
            gridAdapter.update(currentMovies)
            // Waits 120 ms after the update before selecting the first poster and focusing the
            // grid; an empty result leaves focus where it was.
            if (currentMovies.isNotEmpty()) grid.postDelayed({ grid.setSelectedPosition(0); grid.requestFocus() }, 120)
        }
    }

    /**
     * Only onTextChanged forwards text, with a null sequence turned into an empty string.
     */
    private fun simpleWatcher(block: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = block(s?.toString().orEmpty())
        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Public entry point that invokeClassicDirect358 calls to reach the private loadCategory.
     */
    fun loadCategoryDirect(item: TvCatItem, title: TextView, count: TextView, search: EditText, welcome: View, grid: VerticalGridView) {
        loadCategory(item, title, count, search, welcome, grid)
    }

}
