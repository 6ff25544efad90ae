/*
 * Renders the fully set-up activity's window at its laid-out size, writes it out as a PNG, then
 * prints each view's state as text, so the screen can be looked at without a device.
 */
package com.lanredex.container

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.CheckBox

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import java.io.File

/**
 * The start, not a test (it asserts nothing, and its name keeps it out of `mvn test`): opens
 * MainActivity under Robolectric as Android starts it, saves a picture of its window to
 * target/screen.png and prints what each view shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val window = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so setup must already have run a layout
        // pass, and the NATIVE graphics mode makes drawing produce real pixels.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val picture = File("target/screen.png")
        // PNG is lossless, so quality 100 has no effect; the path is relative to the working
        // directory.
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // A local extension that shows a checkbox as [x] or [ ].
        fun CheckBox.state() = if (isChecked) "[x]" else "[ ]"
        with(activity.views) {
            // A missing drawable prints null rather than a size.
            println("app icon:         ${appIcon.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight} image" }}")
            println("name:             ${targetAppName.text}")
            println("version, size:    ${targetAppAdditionalInfo.text}")
            println("website icon:     ${websiteImage.drawable?.let { "${it.intrinsicWidth}x${it.intrinsicHeight} image" }}")
            println("help text (html): ${shadowOf(helpTextWeb).lastLoadData.data}")
            println("storage:          ${sdCardPermissionsCheckbox.state()} ${sdPermissionsStatus.text}")
            println("free space:       ${remainingCapacityCheckbox.state()} ${remainingCapacityCheckbox.text} ${remainingCapacity.text}")
            // The button is flagged when disabled, since it is turned off while an install runs.
            println("install button:   ${installAppText.text}${if (installAppLayout.isEnabled) "" else " (disabled)"}")
        }
        println("picture:          ${picture.absolutePath}")
    }
}
