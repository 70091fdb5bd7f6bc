/*
 * Logs in on the screen, starts the main activity from the intent the login started, lets work
 * settle, then prints the text of every TextView in the window and writes the drawn window to
 * screen.png in the working directory. NATIVE graphics mode is what lets the draw fill the bitmap
 * with real pixels.
 */
package com.zenlator.cgms

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app run as a new user would: `mvn -B test -Dtest=RunApp` (server stand-in on port 8086). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : CloudTest() {
    override val port = 8086

    @Test
    fun run() {
        val login = loginOnScreen("13900139000", "secret")
        await { shadowOf(login).peekNextStartedActivity() != null }
        val main = startMain(shadowOf(login).nextStartedActivity).get()
        settle()
        val screen = main.window.decorView
        println("Main screen shows: " + texts(screen))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Depth-first in child order; buttons and edit fields count as TextViews.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
