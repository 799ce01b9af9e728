package com.dorriza.galleryorganizer

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorriza.galleryorganizer.data.AppDatabase
import com.dorriza.galleryorganizer.data.TrashEntity
import com.dorriza.galleryorganizer.data.TrashSource
import com.dorriza.galleryorganizer.ui.GalleryViewModel
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Duplicates, Trash and Settings screens. */
class ScreensTest : AppTestBase() {
    @Test fun restoreOneThenRestoreAll() {
        photo("DCIM/Camera/a.jpg"); photo("DCIM/Camera/b.jpg")
        launch(2)
        longPress("a.jpg"); clickDesc("b.jpg")
        rule.onAllNodesWithText("Trash")[0].performClick()
        waitText("Moved 2 to Trash")
        waitText("All (0)")
        navigate("Trash")
        rule.onAllNodesWithText("Restore")[0].performClick()
        waitText("Restored 1")
        click("Restore all")
        waitText("Trash is empty.")
        navigate("Photos")
        waitText("All (2)")
    }

    @Test fun trashAgeCountsDaysSinceDeletion() {
        photo("DCIM/Camera/a.jpg")
        launch(1)
        runBlocking {
            AppDatabase.get(activity).folderDao().addTrash(
                TrashEntity(99, "old.jpg", "", 1, System.currentTimeMillis() - 60 * 3_600_000L, TrashSource.MANUAL)
            )
        }
        navigate("Trash")
        waitText("manual · 2d ago")
    }

    @Test fun deletePermanentlyOnlyAfterConsent() {
        val a = photo("DCIM/Camera/a.jpg"); val b = photo("DCIM/Camera/b.jpg")
        launch(2)
        longPress("a.jpg")
        rule.onAllNodesWithText("Trash")[0].performClick()
        waitText("Moved 1 to Trash")
        navigate("Trash")
        waitText("a.jpg")
        click("Delete permanently")
        assertEquals("stubs.media.create_delete_request", answerConsent(false))
        rule.onNodeWithText("a.jpg").assertExists()
        assertTrue(a.exists())
        click("Delete permanently")
        answerConsent(true)
        waitText("Trash emptied")
        waitText("Trash is empty.")
        assertFalse(a.exists())
        assertTrue(b.exists())
    }

    @Test fun findExactGroupsByteIdenticalCopiesSkippingUnreadableFiles() {
        val a = photo("DCIM/Camera/a.jpg")
        a.copyTo(File(storage, "Pictures/Copies/a-copy.jpg"))
        val gone = a.copyTo(File(storage, "Pictures/Copies/a-gone.jpg"))
        photo("DCIM/Camera/other.jpg") { x, y -> x * y }
        launch(4)
        gone.delete()
        navigate("Duplicates")
        click("Find exact")
        waitText("Found 1 groups")
        rule.onNodeWithText("Exact duplicates (2)").assertExists()
        rule.onNodeWithText("Trash 1 selected").assertExists()
    }

    @Test fun findSimilarGroupsAResizedCopyButNotAnUnlikeImage() {
        photo("DCIM/Camera/a.jpg") { x, _ -> x * 0x030303 }
        photo("DCIM/Camera/a-large.jpg", size = 256) { x, _ -> (x / 4) * 0x030303 }
        photo("DCIM/Camera/unlike.jpg") { x, _ -> (63 - x) * 0x030303 }
        launch(3)
        navigate("Duplicates")
        click("Find similar")
        waitText("Found 1 groups")
        rule.onNodeWithText("Similar (2)").assertExists()
        rule.onNodeWithContentDescription("unlike.jpg").assertDoesNotExist()
        // The largest file is kept; the rest are preselected.
        val vm = ViewModelProvider(activity)[GalleryViewModel::class.java]
        val group = vm.duplicates.value.single().images
        assertEquals("a-large.jpg", group.first().displayName)
        assertEquals(setOf(group.last().id), vm.dupSelected.value)
    }

    @Test fun trashSelectedDuplicatesDropsGroupsLeftWithOnePhoto() {
        photo("DCIM/Camera/a.jpg").copyTo(File(storage, "Pictures/Copies/a-copy.jpg"))
        launch(2)
        navigate("Duplicates")
        click("Find exact")
        waitText("Trash 1 selected")
        clickDesc("a-copy.jpg")
        rule.onNodeWithText("Trash 1 selected").assertDoesNotExist()
        clickDesc("a-copy.jpg")
        click("Trash 1 selected")
        waitText("Trashed 1 duplicates")
        waitText("Tap \"Find exact\" or \"Find similar\" to scan.")
        navigate("Trash")
        waitText("dup · 0d ago")
    }

    @Test fun scanScopeShowsOnlySwitchedOnFolders() {
        photo("DCIM/Camera/a.jpg"); photo("Pictures/Business/b.jpg")
        launch(2)
        navigate("Settings")
        waitText("Total photos in scope: 2")
        rule.onAllNodes(isToggleable())[1].performClick() // Camera, after Business
        waitText("Total photos in scope: 1")
        navigate("Photos")
        waitText("All (1)")
        rule.onNodeWithContentDescription("b.jpg").assertDoesNotExist()
    }
}
