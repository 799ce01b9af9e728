/*
 * The start: MainActivity under Robolectric with the stand-ins from stubs/ (MediaProviderStub for
 * MediaStore, MediaScannerShadow for the media scanner), on the photos of a folder (-Dphotos=DIR,
 * default stubs/sample-photos), copied into the emulated external storage's DCIM/Camera. Prints
 * what the screen shows and writes it to target/start.png.
 *   mvn -q test -Dtest=AppStart -Dphotos=DIR
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorriza.galleryorganizer.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MediaProviderStub

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val photos = File(System.getProperty("photos") ?: "stubs/sample-photos").listFiles()!!.filter { it.isFile }
        val camera = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        camera.mkdirs()
        photos.forEach { it.copyTo(File(camera, it.name)) }
        Robolectric.setupContentProvider(MediaProviderStub::class.java, "media")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(20_000) { rule.onAllNodesWithText("All (${photos.size})").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(2_000) // thumbnails load off the main thread
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        File("target").mkdirs()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen written to target/start.png")
    }
}
