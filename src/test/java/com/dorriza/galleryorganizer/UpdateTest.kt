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

    @Test fun checkOffersTheNewerVersion() = offerUpdate(canInstall = false)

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

    /** Has 1.1 offered, with or without the permission to install packages. */
    private fun offerUpdate(canInstall: Boolean) {
        serve(served)
        launch(0)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(canInstall)
        clickDesc("Check for updates")
        waitText("Version 1.1 is available")
    }

    @Test fun downloadSavesTheApkAndLaunchesTheInstaller() {
        val states = mutableListOf<UpdateUiState>()
        offerUpdate(canInstall = true)
        val vm = ViewModelProvider(activity)[UpdateViewModel::class.java]
        CoroutineScope(Dispatchers.Unconfined).launch { vm.state.collect { states += it } }
        click("Download")
        val install = waitStarted(Intent.ACTION_VIEW)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = activity.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertArrayEquals(File(served, "gallery-organizer-1.1.apk").readBytes(), apk)
        assertTrue(UpdateUiState.Downloading(100) in states)
    }

    @Test fun downloadWithoutInstallPermissionOpensTheSettings() {
        offerUpdate(canInstall = false)
        click("Download")
        waitStarted(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    }
}
