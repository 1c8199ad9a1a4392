/*
 * Builds a two-pane TV browser for series, with categories in a left list and posters in a
 * five-column grid on the right. load() finds the views, creates both adapters, attaches the text
 * filters and then starts one coroutine. That coroutine reads favourite ids and continue-watching
 * names from the repository, and category names and counts from the cache. Choosing a category
 * goes through ClassicParental358.guarded and ends in loadCategory, which picks a source by the
 * item id and fills the grid. The fields allCats, currentSeries, favIds and continueNames are
 * shared state, and load() must run before any category load because both adapters are lateinit.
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
import com.dorvera.tv.data.local.SeriesEntity
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.patch.ClassicParental358
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Master-detail clásico de SERIES para TV (2 paneles):
 * izquierda categorías, derecha grilla de posters.
 *
 * Al apretar OK en una serie abre TvSeriesDetailActivity.
 */
class TvSeriesClassicFragment(
    val activity: TvMainActivity,
    private val view: View,
    private val sessionManager: SessionManager,
    private val cacheRepository: CacheRepository
) {

    /**
     * These are assigned only inside load(); a filter or category load before that would fail on
     * an uninitialised lateinit.
     */
    private lateinit var catAdapter: TvClassicCategoryAdapter
    private lateinit var gridAdapter: TvCatGridAdapter

    private var allCats: List<TvCatItem> = emptyList()
    /**
     * This holds the list last shown for a category, and the content filter always searches it
     * rather than the cache.
     */
    private var currentSeries: List<SeriesEntity> = emptyList()
    /**
     * This is replaced only when the favourites call succeeds, so after a failure it keeps its
     * earlier value, which is empty at start.
     */
    private var favIds: MutableSet<String> = mutableSetOf()

    // "Continuar viendo" solo da nombres; las series se resuelven al cache.
    private var continueNames: List<String> = emptyList()

    private var loadJob: Job? = null
    private val repository = AppRepository(sessionManager)

    /**
     * Any exception while parsing the session colour falls back to the fixed colour, and lazy
     * means the parse happens once.
     */
    private val accent: Int by lazy {
        try { Color.parseColor(sessionManager.primaryColor) }
        catch (e: Exception) { 0xFF2563EB.toInt() }
    }

    /**
     * The returned Job lets the caller cancel or await the background fetch.
     */
    fun load(): Job {
        val catSearch = view.findViewById<EditText>(R.id.tvClassicSeriesCatSearch)
        val catList = view.findViewById<VerticalGridView>(R.id.tvClassicSeriesCatList)
        val contentSearch = view.findViewById<EditText>(R.id.tvClassicSeriesContentSearch)
        val contentTitle = view.findViewById<TextView>(R.id.tvClassicSeriesContentTitle)
        val contentCount = view.findViewById<TextView>(R.id.tvClassicSeriesContentCount)
        val grid = view.findViewById<VerticalGridView>(R.id.tvClassicSeriesGrid)
        val welcome = view.findViewById<View>(R.id.tvClassicSeriesWelcome)
        val headerTotal = view.findViewById<TextView>(R.id.tvClassicSeriesTotal)

        gridAdapter = TvCatGridAdapter(
            items = emptyList(),
            accentColor = accent,
            columns = 5,
            onLeftEdge = { contentSearch.requestFocus() },
            onClick = { item ->
                if (item is SeriesEntity) TvSeriesDetailActivity.start(activity, item)
            }
        )
        val cols = 5
        val density = activity.resources.displayMetrics.density
        val hSpace = (12 * density).toInt()
        grid.apply {
            setNumColumns(cols)
            horizontalSpacing = hSpace
            verticalSpacing = (18 * density).toInt()
            adapter = gridAdapter
            post {
                // This runs after layout so width is known. For example, width 1000, padding 40+40
                // and density 2 (hSpace 24) give 1000-80-96=824 and posters 164 wide. A
                // non-positive result keeps the adapter's default.
                val usableWidth = width - paddingLeft - paddingRight - hSpace * (cols - 1)
                if (usableWidth > 0) gridAdapter.posterW = usableWidth / cols
            }
        }

        catAdapter = TvClassicCategoryAdapter(
            items = emptyList(),
            accentColor = accent,
            onReachTop = { catSearch.requestFocus() },
            // La selección pasa por la guardia de ClassicParental358, que invoca invokeClassicDirect358 por nombre.
            onSelect = object : (TvCatItem) -> Unit {
                // No category is loaded directly from here; the work goes through the guard call,
                // with this object and the name of its member.
                override fun invoke(item: TvCatItem) {
                    ClassicParental358.guarded(this, item, "invokeClassicDirect358")
                }

                // This must stay a member of this object under exactly the name passed as a string
                // just above.
                fun invokeClassicDirect358(item: TvCatItem) {
                    loadCategoryDirect(item, contentTitle, contentCount, contentSearch, welcome, grid)
                }
            }
        )
        catList.apply {
            setNumColumns(1)
            setItemSpacing(0)
            setFocusScrollStrategy(VerticalGridView.FOCUS_SCROLL_ITEM)
            adapter = catAdapter
        }

        // Filtros (watchers livianos, sobre los datos ya cargados)
        catSearch.addTextChangedListener(simpleWatcher { q ->
            catAdapter.update(if (q.isEmpty()) allCats
                else allCats.filter { it.name.contains(q, ignoreCase = true) })
        })
        // Typing filters only the category already loaded, with no new cache query. An empty text
        // restores the full list.
        contentSearch.addTextChangedListener(simpleWatcher { q ->
            gridAdapter.update(if (q.isEmpty()) currentSeries
                else currentSeries.filter { it.name.contains(q, ignoreCase = true) })
        })

        // Datos en background: favoritos (IDs) + continue-watching (nombres) + categorías.
        return activity.lifecycleScope.launch {
            val favResult = repository.getFavorites()
            if (favResult is Result.Success) {
                // A null favourites list yields an empty set, and only entries whose type is
                // "series" are kept.
                favIds = favResult.data.favorites
                    ?.filter { item -> item.contentType == "series" }
                    ?.map { item -> item.contentId }
                    ?.toMutableSet() ?: mutableSetOf()
            }
            val contResult = repository.getContinueWatching()
            if (contResult is Result.Success) {
                continueNames = contResult.data.items
                    ?.filter { item -> item.contentType == "series" }
                    ?.map { item -> item.contentName.substringBefore(" - T").trim() }
                    ?.distinct() ?: emptyList()
            }

            val cats = cacheRepository.getSeriesCategories()
            val counts = cacheRepository.getSeriesCategoryCounts().associate { it.categoryId to it.count }
            val list = buildList {
                // Three synthetic rows come first. "Continuar viendo" and "Mis favoritos" appear
                // only when they have entries, while "Recién agregadas" is always added with count
                // 0.
                if (continueNames.isNotEmpty())
                    add(TvCatItem("__continue__", "Continuar viendo", continueNames.size))
                add(TvCatItem("__recent__", "Recién agregadas", 0))
                if (favIds.isNotEmpty())
                    add(TvCatItem("__favorites__", "Mis favoritos", favIds.size))
                // A category that has no counts row shows 0.
                cats.forEach { add(TvCatItem(it.categoryId, it.categoryName, counts[it.categoryId] ?: 0)) }
            }
            allCats = list
            catAdapter.update(allCats)
            val total = counts.values.sum()
            // The total sums only the counted categories; "%,d" groups digits in the default
            // locale, so 12345 might become "12,345".
            headerTotal?.text = if (total > 0) "${"%,d".format(total)} series · ${cats.size} categorías"
                else "${cats.size} categorías"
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
        // This stops a slower earlier category load from overwriting the grid after a newer
        // selection.
        loadJob?.cancel()
        title.text = item.name
        count.text = "Cargando..."
        welcome.visibility = View.GONE
        grid.visibility = View.VISIBLE
        contentSearch.visibility = View.VISIBLE
        // Clearing a typed filter fires the content watcher, which briefly shows the previous
        // currentSeries until the new list arrives.
        contentSearch.setText("")

        loadJob = activity.lifecycleScope.launch {
            val series: List<SeriesEntity> = when (item.id) {
                "__favorites__" -> cacheRepository.getSeriesByIds(favIds.toList())
                "__continue__" -> {
                    // Each name is resolved by a cache search that prefers an exact match ignoring
                    // case and otherwise takes the first hit. Names with no hits are dropped, and
                    // two names that resolve to the same seriesId keep one.
                    val resolved = continueNames.mapNotNull { name ->
                        val hits = cacheRepository.searchSeries(name)
                        hits.find { it.name.trim().equals(name, ignoreCase = true) } ?: hits.firstOrNull()
                    }.distinctBy { it.seriesId }
                    resolved
                }
                "__recent__" -> cacheRepository.getRecentSeries(100)
                else -> cacheRepository.getSeriesByCategory(item.id)
            }
            currentSeries = series
            count.text = "${currentSeries.size} series"
            gridAdapter.update(currentSeries)
            // Focus moves to the first poster only when something loaded, so an empty category
            // leaves focus in the category list.
            if (currentSeries.isNotEmpty()) {
                grid.postDelayed({
                    grid.setSelectedPosition(0)
                    grid.requestFocus()
                }, 120)
            }
        }
    }

    // Watcher mínimo: solo importa onTextChanged.
    private fun simpleWatcher(onChange: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        // A null text becomes "", so both filters treat it as "show all".
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onChange(s?.toString() ?: "")
        override fun afterTextChanged(s: Editable?) = Unit
    }

    /**
     * This forwards unchanged to the private loader and is what the selection object calls after
     * the guard.
     */
    fun loadCategoryDirect(item: TvCatItem, title: TextView, count: TextView,
                           search: EditText, welcome: View, grid: VerticalGridView) =
        loadCategory(item, title, count, search, welcome, grid)
}
