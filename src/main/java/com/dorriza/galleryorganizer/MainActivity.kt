package com.dorriza.galleryorganizer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorriza.galleryorganizer.ui.GalleryApp
import com.dorriza.galleryorganizer.ui.GalleryViewModel
import com.dorriza.galleryorganizer.ui.UpdateViewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                GalleryApp(viewModel<GalleryViewModel>(), viewModel<UpdateViewModel>())
            }
        }
    }
}
