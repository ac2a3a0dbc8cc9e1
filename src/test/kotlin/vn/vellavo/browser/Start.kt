/*
 * A test run by hand that starts the app and writes a picture of its window. It serves the sample
 * updates and launches MainActivity from a launcher intent, or from a VIEW intent when the url
 * system property is set. It then waits for background work and saves the whole window as a PNG.
 * Native graphics mode and the phone-sized qualifiers make the drawing real at that screen size.
 */
package vn.vellavo.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (`mvn test -Dtest=Start`, `-Durl=…` for a link): does the host's part, as the
 * launcher or a link would, at a phone's screen size, with the update host stand-in serving the
 * sample of stubs/updates, and saves the window to target/screen.png.
 * Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xxhdpi")
class Start {
    @Test
    fun start() {
        UpdateHost.serve(sampleUpdates)
        val link = System.getProperty("url").orEmpty()
        // An empty or missing url property means a launcher start.
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else view(link)
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Lets the list and update checks finish, so the picture shows what they posted.
        settle()
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        // Draws after the activity has been set up, so the window's width and height are those of
        // the configured screen.
        window.draw(Canvas(screen))
        // PNG is lossless, so the quality value of 100 has no effect. The target folder has to
        // exist already.
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
