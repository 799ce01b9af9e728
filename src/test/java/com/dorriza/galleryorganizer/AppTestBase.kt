package com.dorriza.galleryorganizer

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorriza.galleryorganizer.data.AppDatabase
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import stubs.MediaProviderStub

/** Starts MainActivity the way the start does: media stand-in over the photos a test writes. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    @get:Rule val rule = createEmptyComposeRule()
    lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null
    private var answered: ShadowActivity.IntentSenderRequest? = null

    val storage: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).parentFile!!
    val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /** A [size]-px square image at [path] under external storage, pixel colour from [paint], added at [time] s. */
    fun photo(path: String, time: Long = 1_700_000_000, size: Int = 64, paint: (Int, Int) -> Int = { x, y -> x * 3 + y }): File {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) img.setRGB(x, y, paint(x, y))
        val f = File(storage, path).apply { parentFile!!.mkdirs() }
        ImageIO.write(img, if (f.extension == "png") "png" else "jpeg", f)
        f.setLastModified(time * 1000)
        return f
    }

    fun launch(expectAll: Int) {
        // Process-wide singletons would keep the previous test's application and database.
        for (cls in listOf(AppDatabase::class.java, AndroidViewModelFactory::class.java)) {
            cls.declaredFields.filter { it.type == cls }.forEach { it.isAccessible = true; it.set(null, null) }
        }
        Robolectric.setupContentProvider(MediaProviderStub::class.java, "media")
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitText("All ($expectAll)")
    }

    @After fun close() { scenario?.close() }

    /** The next activity the app started, past the permission request. */
    fun started(): Intent = generateSequence { app.nextStartedActivity }
        .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

    /** Waits until the app starts an activity with [action], passing over the others, and returns it. */
    fun waitStarted(action: String): Intent {
        var intent: Intent? = null
        waitFor { intent = generateSequence { app.nextStartedActivity }.firstOrNull { it.action == action }; intent != null }
        return intent!!
    }

    /** Waits for [condition], letting the main looper run what background work posted to it. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    fun waitText(text: String, substring: Boolean = false) = try {
        waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(rule.onRoot(useUnmergedTree = true).printToString()); throw e }
    fun click(text: String) = rule.onNodeWithText(text).performClick()
    fun clickDesc(desc: String) = rule.onNodeWithContentDescription(desc).performClick()
    fun longPress(desc: String) = rule.onNodeWithContentDescription(desc).performTouchInput { longClick() }
    fun navigate(tab: String) = rule.onAllNodesWithText(tab).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

    /** Waits for the next system consent prompt, answers it and returns the prompt's action. */
    fun answerConsent(ok: Boolean): String {
        waitFor { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== answered } }
        val request = shadowOf(activity).lastIntentSenderRequest.also { answered = it }
        val action = started().action!!
        activity.activityResultRegistry.dispatchResult(
            request.requestCode, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null
        )
        return action
    }
}
