package com.dorvera.tv

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start command's host (README): starts the manifest's launcher activity in Robolectric, follows the
 * activities the app starts, prints each screen's activity and visible texts and saves a PNG of it under
 * target/screens/. `-Dui=tv` runs it in the TV configuration (ui mode television). Not a test: surefire
 * runs it only when named with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("ui") == "tv") {
            RuntimeEnvironment.setQualifiers("+xlarge-land-television")
            val ui = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        }
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val screens = Integer.getInteger("screens", 6)
        for (n in 1..screens) {
            val next = intent ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, next).setup().get()
            settle()
            val root = activity.window.decorView
            println("== screen $n: ${type.simpleName}")
            texts(root).forEach { println("   $it") }
            save(root, File("target/screens/$n-${type.simpleName}.png"))
            intent = shadowOf(activity).nextStartedActivity ?: shadowOf(activity.application).nextStartedActivity
        }
    }

    /** Lets the app's background work and the main looper run for a few seconds. */
    private fun settle() {
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun save(root: View, file: File) {
        val width = root.width.coerceAtLeast(1)
        val height = root.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
