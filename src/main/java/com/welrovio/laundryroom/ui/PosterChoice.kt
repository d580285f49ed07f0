package com.welrovio.laundryroom.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One poster slot, held in Compose state so edits recompose the UI. */
class PosterChoice(id: String?, url: String?, palette: String) {
    /**
     * The constructor values only seed these states; a later write to one field leaves the others
     * unchanged.
     */
    var id by mutableStateOf(id)
    var url by mutableStateOf(url)
    var palette by mutableStateOf(palette)
}
