package com.dorriza.galleryorganizer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class PhotosTest : AppTestBase() {
    private fun gridNames() = rule.onAllNodes(hasContentDescription(".jpg", substring = true))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.ContentDescription].single() }

    @Test fun startShowsPhotosScreenAndAsksForMediaPermissions() {
        photo("DCIM/Camera/a.jpg")
        launch(1)
        waitText("Business (0)")
        waitText("Personal (0)")
        for (text in listOf("Gallery Organizer", "Photos", "Duplicates", "Trash", "Settings")) {
            rule.onNodeWithText(text).assertExists()
        }
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.READ_MEDIA_IMAGES in asked)
    }

    @Test fun browseListsNewestFirstAndFolderTabsFilter() {
        photo("DCIM/Camera/old.jpg", time = 1_000)
        photo("Pictures/business/new.jpg", time = 2_000) // folder names match case-insensitively
        launch(2)
        assertEquals(listOf("new.jpg", "old.jpg"), gridNames())
        click("Business (1)")
        waitFor { gridNames() == listOf("new.jpg") }
        click("Personal (0)")
        waitText("No images in this folder yet")
    }

    @Test fun selectByLongPressToggleByTapSelectAllVisibleAndClear() {
        photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg"); photo("Pictures/Business/c.jpg")
        launch(3)
        longPress("a.jpg"); waitText("1 selected")
        clickDesc("b.jpg"); waitText("2 selected")
        clickDesc("a.jpg"); waitText("1 selected")
        click("Business (1)")
        clickDesc("Select all"); waitText("1 selected")
        click("All (3)")
        clickDesc("Select all"); waitText("3 selected")
        clickDesc("Clear"); waitText("Gallery Organizer")
    }

    @Test fun tapWithoutSelectionOpensThePhotoInTheSystemViewer() {
        photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg", time = 1)
        launch(2)
        clickDesc("b.jpg")
        val intent = started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        activity.contentResolver.query(intent.data!!, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals("b.jpg", it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)))
        }
        rule.onNodeWithText("Gallery Organizer").assertExists()
    }

    @Test fun moveToBusinessAfterConsentAndNothingMovesOnCancel() {
        val a = photo("DCIM/Camera/a.jpg"); val b = photo("DCIM/Camera/b.jpg")
        launch(2)
        longPress("a.jpg"); click("Business")
        assertEquals("stubs.media.create_write_request", answerConsent(true))
        waitText("Moved 1 to Business")
        waitText("Business (1)")
        assertFalse(a.exists())
        assertTrue(File(storage, "Pictures/Business/a.jpg").exists())
        longPress("b.jpg"); click("Personal")
        answerConsent(false)
        waitText("Gallery Organizer")
        assertTrue(b.exists())
        assertFalse(File(storage, "Pictures/Personal/b.jpg").exists())
    }

    @Test fun moveToTrashHidesThePhotoAndListsItInTrash() {
        photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg")
        launch(2)
        longPress("a.jpg")
        rule.onAllNodesWithText("Trash")[0].performClick()
        waitText("Moved 1 to Trash")
        waitFor { "a.jpg" !in gridNames() }
        navigate("Trash")
        waitText("manual · 0d ago")
        rule.onNodeWithText("a.jpg").assertExists()
    }

    @Test fun refreshRereadsMediaStore() {
        photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg")
        launch(2)
        activity.contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), null, null)
        clickDesc("Refresh")
        waitText("All (1)")
    }

    @Test fun rescanIndexesFilesAddedAfterStart() {
        photo("DCIM/Camera/a.jpg")
        launch(1)
        photo("Pictures/New/b.jpg")
        clickDesc("Refresh")
        rule.waitForIdle()
        rule.onNodeWithContentDescription("b.jpg").assertDoesNotExist()
        clickDesc("Rescan device")
        waitText("All (2)")
        rule.onNodeWithContentDescription("b.jpg").assertExists()
    }

    @Test fun addPhotosOpensThePickerAndPickedPhotosJoinTheGrid() {
        photo("DCIM/Camera/a.jpg")
        launch(1)
        clickDesc("Add photos")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.action)
        val picked = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(picked))
        waitText("All (2)")
        assertEquals(listOf("a.jpg", "a.jpg"), gridNames())
    }

    @Test fun sortSelectedByDateThenByAlbumFromSettings() {
        photo("DCIM/Camera/a.jpg", time = 1_707_955_200) // 2024-02-15
        photo("DCIM/Holiday/b.jpg")
        launch(2)
        longPress("a.jpg"); navigate("Settings")
        click("Sort by date"); waitText("Sorted 1 by date")
        assertTrue(File(storage, "Pictures/2024-02/a.jpg").exists())
        navigate("Photos")
        longPress("b.jpg"); navigate("Settings")
        click("Sort by album"); waitText("Sorted 1 by album")
        assertTrue(File(storage, "Pictures/Holiday/b.jpg").exists())
    }

    @Test fun legacySortByDateKeepsBothOfTwoSameNamedPhotos() {
        val photos = setOf(
            photo("DCIM/Camera/x.jpg", time = 1_707_955_200).readBytes().contentHashCode(),
            photo("DCIM/Holiday/x.jpg", time = 1_707_955_200) { x, y -> x * y }.readBytes().contentHashCode()
        )
        launch(2)
        val cells = rule.onAllNodesWithContentDescription("x.jpg")
        cells[0].performTouchInput { longClick() }; cells[1].performClick()
        navigate("Settings")
        // Android 10 and below move by renaming the files.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        click("Sort by date"); waitText("Sorted 2 by date")
        assertEquals(photos, File(storage, "Pictures/2024-02").listFiles()!!.map { it.readBytes().contentHashCode() }.toSet())
    }

    @Test fun navigationShowsEachScreenAndOkDismissesTheStatus() {
        launch(0)
        navigate("Duplicates"); waitText("Tap \"Find exact\" or \"Find similar\" to scan.")
        click("Find exact"); waitText("No exact duplicates")
        click("OK")
        rule.onNodeWithText("No exact duplicates").assertDoesNotExist()
        navigate("Trash"); waitText("Trash is empty.")
        navigate("Settings"); waitText("Folders to scan")
        navigate("Photos"); waitText("No images in this folder yet")
    }
}
