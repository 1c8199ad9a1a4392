/*
 * Filters the browse column's category list as the user types. Each keystroke sends the adapter
 * the full list when the query is empty, or only the categories whose name contains the query.
 */
package com.dorvera.tv.ui.home

import android.text.Editable
import android.text.TextWatcher
import kotlin.jvm.internal.Ref

/**
 * CLASSIC — Browse column: search que filtra as categorias da coluna
 * (NÃO o conteúdo).
 */
class ClassicBrowseSearchWatcher internal constructor(
    private val catAdapter: ClassicCategoryAdapterM,
    private val allCats: Ref.ObjectRef<List<ClassicCatItemM>>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val q = s?.toString().orEmpty()
        // The list is read from the ref on every change. Matching ignores case, so "ac" keeps
        // "Action".
        catAdapter.update(
            if (q.isEmpty()) allCats.element
            else allCats.element.filter { it.name.contains(q, ignoreCase = true) }
        )
    }
    override fun afterTextChanged(s: Editable?) {}
}
