/*
 * Holds a photo's id and url as Compose state, so composables reading either recompose when it
 * changes.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 選んだ写真の id/url を保持する。 */
class PhotoPick {
    /**
     * Starts null, and is set independently of url.
     */
    var id by mutableStateOf<String?>(null)
    var url by mutableStateOf<String?>(null)
}
