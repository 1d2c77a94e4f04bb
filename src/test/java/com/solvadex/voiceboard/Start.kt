package com.solvadex.voiceboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.solvadex.voiceboard.ime.ImeHarness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: Robolectric stands in for the system. It launches SettingsActivity, brings
 * the keyboard up on its test field as the system does, types a word's start and saves both, suggestions showing, as PNG under target/.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        val h = ImeHarness()
        h.settle()
        h.type("прив")
        save(h.activity.window.decorView, "settings.png")
        h.layout(h.activity.window.decorView.width)
        save(h.view, "keyboard.png")
    }

    private fun save(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target", name).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/$name (${v.width}x${v.height})")
    }
}
