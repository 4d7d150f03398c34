package deen.app.mrschak.myhalalscanner

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test: Robolectric is the host that loads the app. This starts the OFF
 * stand-in, launches the manifest's MAIN/LAUNCHER activity, follows each activity the app starts
 * while the main looper runs past the splash, then prints the screen now shown with its visible
 * texts and saves a screenshot to target/screenshot.png. Run: mvn -q test -Dtest=LaunchExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchExample {

    @Test
    fun start() {
        OffStandIn.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        var shown: Activity = AppHost.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        while (true) {
            AppHost.idleFor(5_000)
            shown = AppHost.next(shown) ?: break
        }
        println("Shown: " + shown.javaClass.name)
        texts(shown.window.decorView).forEach { println("  " + it) }

        val view = shown.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("off.dir") ?: "target/off").parentFile.resolve("screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
