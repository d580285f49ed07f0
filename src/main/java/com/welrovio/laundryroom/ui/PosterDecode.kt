package com.welrovio.laundryroom.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.services.Media
import com.welrovio.laundryroom.store.AppStore

/**
 * Decodes a picture the owner picked and hands it to the crop pad, or
 * tells the owner when it can't be opened.
 */
internal suspend fun decodePickedPicture(
    context: Context,
    uri: Uri,
    store: AppStore,
    cropping: MutableState<Bitmap?>
) {
    val picture = Media.decode(context, uri)
    // On failure the crop state is left as it was, so any picture already there stays. Only a
    // message is shown.
    if (picture == null) {
        store.show("Couldn't open that picture. Try another one.", true)
    } else {
        cropping.value = picture
    }
}
