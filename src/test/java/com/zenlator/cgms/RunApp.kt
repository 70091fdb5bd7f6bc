package com.zenlator.cgms

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenlator.cgms.activity.LoginActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app run as a new user would: `mvn -B test -Dtest=RunApp` (server stand-in on port 8086). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class RunApp : CloudTest() {
    override val port = 8086

    @Test
    fun run() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_mobile).setText("13900139000")
        login.findViewById<EditText>(R.id.et_password).setText("secret")
        login.findViewById<Button>(R.id.btn_login).performClick()
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        val main = startMain(shadowOf(login).nextStartedActivity).get()
        idleUntil { false }
        val screen = main.window.decorView
        println("Main screen shows: " + texts(screen))
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved " + File("screen.png").absolutePath)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
