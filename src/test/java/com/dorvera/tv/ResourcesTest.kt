/*
 * Checks under Robolectric that R resolves: the app name string reads back, and the season row
 * layout inflates with its name view.
 */
package com.dorvera.tv

import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appResourcesLinkAndInflate() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Dorvera TV", context.getString(R.string.app_name))
        // With a null parent the tree is inflated without being attached, which is enough to look
        // up an id.
        val root = LayoutInflater.from(context).inflate(R.layout.item_season, null)
        assertNotNull(root.findViewById<TextView>(R.id.tvSeasonName))
    }
}
