/*
 * Boots the app from SplashActivity on four sample files and builds whatever activity the splash
 * starts, using that same intent. It then lets the main looper settle, prints the texts on screen
 * and saves a PNG of the window.
 */
package com.cyvelia.computerfilemanager

import android.graphics.Bitmap
import android.graphics.Canvas
import com.cyvelia.computerfilemanager.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start (README): runs the launcher under Robolectric on a few files made under external
 * storage, follows it to the Home screen, prints the texts it shows and writes target/start-home.png.
 * Run alone with `mvn test -Dtest=StartApp`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
class StartApp {

    @Test
    fun start() {
        TestEnv.setUp()
        TestEnv.file("DCIM/Camera/photo.jpg", 300_000)
        TestEnv.file("Music/song.mp3", 500_000)
        TestEnv.file("Movies/clip.mp4", 900_000)
        TestEnv.file("Documents/notes.pdf", 40_000)

        // Robolectric only records the splash's startActivity call, so the next activity has to be
        // built by hand.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        // The class comes from the recorded intent's component. The intent itself is passed on so
        // that the screen sees its extras.
        val home = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(android.app.Activity::class.java), next)
            .setup().get()
        // Runs posted work, such as the ads' no-fill reports, before the texts are read.
        ShadowLooper.idleMainLooper()

        println("== ${home.javaClass.simpleName} shows:")
        TestEnv.visibleTexts(home).forEach { println("  $it") }

        val root = home.window.decorView
        // Sized after layout. NATIVE graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${png.absolutePath}")
    }
}
