/*
 * Helpers that the Robolectric screen tests call once an activity is built: they force a list to
 * lay out, collect the text it shows, type into the PIN dialog, and reach a TV tab's rows and
 * bound holders. All waiting goes through StubBackend.settle, so background work and posted tasks
 * finish before a test reads the screen.
 */
package com.dorvera.tv

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.ui.tv.TvContentRow
import com.dorvera.tv.ui.tv.TvRowAdapter
import org.robolectric.shadows.ShadowDialog

/** What the screen tests share: laying a list out, reading what it shows, typing a PIN, a TV tab's rows. */
object Screens {
    /** Measures and lays out [v] at [w]×[h] px, so that a RecyclerView binds its rows; returns its children. */
    fun laidOut(v: ViewGroup, w: Int = 1080, h: Int = 8000): List<View> {
        // Both specs are EXACTLY, so the group takes exactly w by h; the tall default height lets
        // more rows bind in one pass.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
        return (0 until v.childCount).map { v.getChildAt(it) }
    }

    /** The non-blank texts that [v] shows, depth first, leaving out what is hidden. */
    fun texts(v: View): List<String> = when {
        // This is checked first, so a hidden group hides its whole subtree; INVISIBLE and GONE
        // both count as hidden.
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Types [pin] into the PIN dialog on screen; returns the dialog. */
    fun typePin(pin: String): Dialog {
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.etPin).setText(pin)
        StubBackend.settle(300)
        return d
    }

    /** The rows a TV tab's TvRowAdapter holds (its "rows" list, the name Home356 also reads); the screen shows only the first ones. */
    @Suppress("UNCHECKED_CAST")
    fun tvRows(grid: RecyclerView?): List<TvContentRow> = grid?.adapter?.let {
        // The private field is read by reflection, so renaming it throws NoSuchFieldException; a
        // null grid or adapter gives an empty list.
        TvRowAdapter::class.java.getDeclaredField("rows").apply { isAccessible = true }.get(it) as List<TvContentRow>
    } ?: emptyList()

    /** The holder of row [index] of a TV tab, once the grid has scrolled to it and bound it. */
    fun tvRowHolder(grid: VerticalGridView, index: Int): RecyclerView.ViewHolder {
        grid.setSelectedPosition(index)
        // Selection scrolls over later frames, so the looper runs until the holder exists; if it
        // is not bound within 300 ms, the !! below throws.
        StubBackend.settle(300) { grid.findViewHolderForAdapterPosition(index) != null }
        return grid.findViewHolderForAdapterPosition(index)!!
    }
}
