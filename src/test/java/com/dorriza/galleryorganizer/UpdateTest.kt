package com.dorriza.galleryorganizer

import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.dorriza.galleryorganizer.ui.UpdateUiState
import com.dorriza.galleryorganizer.ui.UpdateViewModel
import java.io.File
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Self-update against stubs/update-server, served the way README says. */
class UpdateTest : AppTestBase() {
    private val served = File("stubs/update-server")
    private var server: Process? = null

    private fun serve(dir: File) {
        server = ProcessBuilder("python3", "-m", "http.server", "8765", "--bind", "127.0.0.1", "--directory", dir.path)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitFor { runCatching { Socket("127.0.0.1", 8765).close() }.isSuccess }
    }

    @After fun stopServer() { server?.destroy(); server?.waitFor() }

    @Test fun checkOffersTheNewerVersion() {
        serve(served)
        launch(0)
        clickDesc("Check for updates")
        waitText("Version 1.1 is available")
    }

    @Test fun checkAgainstTheInstalledVersionSaysUpToDate() {
        val dir = Files.createTempDirectory("update").toFile()
        File(dir, "update.json").writeText("""{"versionCode": 1, "versionName": "1.0", "apkUrl": "a.apk"}""")
        serve(dir)
        launch(0)
        clickDesc("Check for updates")
        waitText("Up to date (version 1.0)")
    }

    @Test fun checkErrorsWhenTheServerIsDownOrHasNoManifest() {
        launch(0)
        clickDesc("Check for updates")
        waitText("Update failed: Connection refused", substring = true)
        click("Close")
        serve(Files.createTempDirectory("empty").toFile())
        clickDesc("Check for updates")
        waitText("Update failed: HTTP 404", substring = true)
    }

    @Test fun downloadSavesTheApkAndLaunchesTheInstaller() {
        val states = mutableListOf<UpdateUiState>()
        serve(served)
        launch(0)
        val vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
        CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { states += it } }
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        clickDesc("Check for updates")
        waitText("Version 1.1 is available")
        click("Download")
        waitFor { app.peekNextStartedActivity()?.action == Intent.ACTION_VIEW || run { app.nextStartedActivity; false } }
        val install = started()
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(served, "gallery-organizer-1.1.apk").readBytes(), apk)
        assertTrue(UpdateUiState.Downloading(100) in states)
    }

    @Test fun downloadWithoutInstallPermissionOpensTheSettings() {
        serve(served)
        launch(0)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        clickDesc("Check for updates")
        waitText("Version 1.1 is available")
        click("Download")
        waitFor { app.peekNextStartedActivity()?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES || run { app.nextStartedActivity; false } }
    }
}
