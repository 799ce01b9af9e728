package com.dorriza.galleryorganizer

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorriza.galleryorganizer.data.ImageItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataRulesTest {
    private fun folderOf(relativePath: String, absolutePath: String) =
        ImageItem(1, Uri.EMPTY, "a.jpg", relativePath, absolutePath, "", 0, 0).folderName

    @Test fun folderNameComesFromTheAbsolutePathThenTheRelativePathElseRoot() {
        assertEquals("Camera", folderOf("Pictures/Other/", "/x/DCIM/Camera/a.jpg"))
        assertEquals("Camera", folderOf("DCIM/Camera/", ""))
        assertEquals("Root", folderOf("", ""))
    }
}
