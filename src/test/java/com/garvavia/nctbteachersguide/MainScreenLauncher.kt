package com.garvavia.nctbteachersguide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import com.garvavia.nctbteachersguide.activity.MainActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a phone does, with Robolectric as the host: App from the manifest, then the
 * launcher activity MainActivity through its lifecycle, against the stand-in server of stubs/.
 * Prints what the main screen shows and saves it as target/main-screen.png. It asserts nothing and
 * is no test: Surefire's default includes skip it, and the README's start command names it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenLauncher : AppTest() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        val list = main.findViewById<RecyclerView>(R.id.rvClassList)
        waitFor { list.adapter!!.itemCount > 0 }
        println("Title: ${main.supportActionBar!!.title}")
        texts(list, R.id.tvClassName).forEach { println("Class: $it") }
        idle()
        val screen = main.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/main-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
    }
}
