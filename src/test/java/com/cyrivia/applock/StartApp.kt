package com.cyrivia.applock

import android.graphics.Bitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the app as a phone's launcher does, runs it until the
 * screen waits for the user, prints that screen's activity and texts and saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val host = AppHost()
        val screen = host.start()
        val view = screen.window.decorView
        // createBitmap throws on a zero width or height, which the decor view reports if it was
        // never laid out.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        // The system property start.png picks the file. The relative default resolves against the
        // working directory.
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Activity: ${screen.javaClass.name}")
        host.texts().forEach { println("  $it") }
        println("Screen saved to $png")
    }
}
