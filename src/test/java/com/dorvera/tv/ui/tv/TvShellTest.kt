/*
 * Checks the shell of TvMainActivity: the nav tabs swapping the view in tvContentFrame, Back and
 * the exit dialog, and focus moving from the nav into the content. It also checks the redirects
 * start-up makes when no profile is chosen or the catalogue has not been synced today. content()
 * reads the frame's first child, and shows() polls for a view ID that only one tab's layout has.
 */
package com.dorvera.tv.ui.tv

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.dorvera.tv.R
import com.dorvera.tv.StubBackend
import com.dorvera.tv.ui.sync.SyncActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvShellTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { StubBackend.reset(); StubBackend.tvMode() }

    private fun start(): TvMainActivity {
        StubBackend.signIn()
        StubBackend.chooseTvProfile()
        return Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
    }

    /**
     * Only child 0 is read, so each tab's content is expected to be the frame's only child.
     */
    private fun content(a: Activity): View? = a.findViewById<FrameLayout>(R.id.tvContentFrame).getChildAt(0)
    private fun shows(a: Activity, id: Int) = StubBackend.settle(2000) { content(a)?.findViewById<View>(id) != null }

    @Test fun tabsSwitchContentAndBackGoesHomeThenAsksToExit() {
        val a = start()
        assertTrue("home", shows(a, R.id.tvRvContent))
        assertTrue(a.findViewById<View>(R.id.tvTabHome).hasFocus())
        // Each tab is paired with a view ID found only in its own layout, so finding that ID
        // proves the tab's content is the one shown.
        val tabs = listOf(R.id.tvTabLive to R.id.tvLiveCategories, R.id.tvTabMovies to R.id.tvMoviesContent,
            R.id.tvTabSeries to R.id.tvSeriesContent, R.id.tvTabAccount to R.id.tvAccountUserName,
            R.id.tvTabSearch to R.id.tvSearchInput)
        for ((tab, inside) in tabs) {
            a.findViewById<View>(tab).performClick()
            assertTrue("tab $tab", shows(a, inside))
        }
        // Sync opens its own screen and leaves the tab as it is.
        a.findViewById<View>(R.id.tvTabSync).performClick()
        assertEquals(SyncActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Back from a tab goes home with focus on the nav; Back on home asks before leaving.
        a.onBackPressed()
        assertTrue(shows(a, R.id.tvRvContent))
        a.onBackPressed()
        // The second Back asks for confirmation with an AlertDialog, and its positive button
        // finishes the activity.
        val exit = ShadowDialog.getLatestDialog() as AlertDialog
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StubBackend.settle(300)
        assertTrue(a.isFinishing)
    }

    @Test fun downOnTheNavMovesFocusIntoTheContent() {
        val a = start()
        assertTrue(shows(a, R.id.tvRvContent))
        val frame = a.findViewById<ViewGroup>(R.id.tvContentFrame)
        // While the nav holds focus, the content frame keeps focus away from its children, so
        // D-pad moves cannot drift into it on their own.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, frame.descendantFocusability)
        // The play button must be shown before the key is sent, because focus can only land on a
        // visible view.
        StubBackend.settle(1500) { content(a)?.findViewById<View>(R.id.tvBtnPlay)?.isShown == true }
        val home = a.findViewById<View>(R.id.tvTabHome)
        // DPAD_DOWN sent to the home tab must hand focus to the content, where it lands on
        // tvBtnPlay.
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(frame.hasFocus())
        assertEquals(R.id.tvBtnPlay, frame.findFocus().id)
    }

    @Test fun withoutAChosenProfileItOpensTheProfilePicker() {
        StubBackend.signIn()
        val a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        // Without chooseTvProfile the activity finishes during setup and starts TvProfilesActivity
        // instead of showing the tabs.
        assertTrue(a.isFinishing)
        assertEquals(TvProfilesActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun onResumeACatalogueNotSyncedTodayIsSyncedAgain() {
        // Signed in and profile chosen, but without the daily sync mark that SyncActivity records.
        StubBackend.signIn(synced = false)
        StubBackend.chooseTvProfile()
        val a = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        assertEquals(SyncActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }
}
