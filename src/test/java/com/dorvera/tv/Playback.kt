package com.dorvera.tv

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvera.tv.data.api.XtreamService
import com.dorvera.tv.data.local.CacheRepository
import com.dorvera.tv.data.model.WatchHistoryItem
import com.dorvera.tv.data.repository.AppRepository
import com.dorvera.tv.data.repository.Result
import com.dorvera.tv.utils.SessionManager
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the player and live TV tests share: the signed-in state they start from, the looper clock, rows and the backend's records. */
object Playback {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The stub at its seed, demo signed in on its seeded device, profile Mamá active, the catalogue downloaded. */
    fun signedIn(deviceType: String): Unit = runBlocking {
        StubBackend.reset()
        val sm = SessionManager(app)
        val login = AppRepository(sm).login("demo", "demo1234", deviceId = "SEED-DEMO-TV", deviceName = "Xiaomi Mi Box S", deviceType = deviceType)
        check(login is Result.Success) { "login: $login" }
        sm.setActiveProfileImmediate(2, "Mamá", null)
        CacheRepository(app, XtreamService(sm)).forceRefresh()
    }

    fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    /** Clicks the row of [rv] that shows [label], as a tap on it would. */
    @Suppress("UNCHECKED_CAST")
    fun clickItem(rv: RecyclerView, label: String) {
        val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = (0 until ad.itemCount).map { p -> ad.createViewHolder(rv, ad.getItemViewType(p)).also { ad.bindViewHolder(it, p) } }
            .first { label in texts(it.itemView) }
        holder.itemView.performClick()
    }

    /** The demo line's status on the stub ("Disabled" refuses its streams). */
    fun line(status: String) =
        check(StubBackend.admin("account", """{"username":"demo","status":"$status"}""") == 200)

    fun history(id: String): WatchHistoryItem? = runBlocking {
        (AppRepository(SessionManager(app)).getHistory() as? Result.Success)?.data?.items?.firstOrNull { it.contentId == id }
    }

    fun liveFavourites(): List<String> = runBlocking {
        (AppRepository(SessionManager(app)).getFavorites() as? Result.Success)?.data?.favorites
            ?.filter { it.contentType == "live" }?.map { it.contentId } ?: emptyList()
    }

    /**
     * Advances the main looper's clock by [ms] in [step]s, letting background threads (the stand-in's
     * stream check, the stub's answers) run in between. With [done]: returns true as soon as it holds,
     * and on a slow machine keeps going past [ms] for up to 10 s of real time before giving up.
     */
    fun run(ms: Long, step: Long = 250, done: (() -> Boolean)? = null): Boolean {
        val end = SystemClock.uptimeMillis() + ms
        val realEnd = System.currentTimeMillis() + 10_000
        while (SystemClock.uptimeMillis() < end || (done != null && System.currentTimeMillis() < realEnd)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            if (done?.invoke() == true) return true
            Thread.sleep(10)
        }
        return done?.invoke() ?: true
    }
}
