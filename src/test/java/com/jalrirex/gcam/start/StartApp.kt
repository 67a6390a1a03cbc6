package com.jalrirex.gcam.start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalrirex.gcam.AppDriver
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command of the README, not a test (surefire runs it only when it is named with -Dtest).
 * It sends the launcher intent to the app as Android would, lets the main looper and the routing run,
 * starts each activity that the app starts, and prints each screen it reaches (activity, visible
 * texts, open dialogs), with a PNG of it under target/screens/.
 * Options: -Dfirebase.remoteconfig.server=FILE (remote settings that override zendavia.properties),
 * -Dstart.step=back (press back on the last screen, then go on).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var lastScreen = ""
    private var screens = 0

    @Test
    fun start() {
        val driver = AppDriver { print(it) }.launch()
        if (System.getProperty("start.step") == "back") {
            println("== step: back")
            driver.back()
        }
        println("== ${driver.stack.lastOrNull()?.get()?.javaClass?.name ?: "no activity"} stays on screen")
    }

    /** Prints the screen when it differs from the last one printed; says whether it did. */
    private fun print(activity: Activity): Boolean {
        val dialogs = (activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .filterIsInstance<DialogFragment>().filter { it.dialog?.isShowing == true }
        val text = StringBuilder("== screen: ${activity.javaClass.name}\n")
        text.append("   texts: ").append(texts(activity.window.decorView)).append('\n')
        dialogs.forEach { text.append("   dialog ${it.javaClass.simpleName}: ").append(texts(it.dialog!!.window!!.decorView)).append('\n') }
        if (text.toString() == lastScreen) return false
        lastScreen = text.toString()
        screens++
        val png = File("target/screens/${"%02d".format(screens)}-${activity.javaClass.simpleName}.png")
        save(activity.window.decorView, png)
        dialogs.forEachIndexed { i, it -> save(it.dialog!!.window!!.decorView, File(png.path.replace(".png", "-dialog$i.png"))) }
        print(text.append("   png: ${png.path}\n"))
        return true
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, file: File) {
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
