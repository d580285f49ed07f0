package com.welrovio.laundryroom.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.services.Media
import com.welrovio.laundryroom.store.AppStore

import kotlin.math.min

/**
 * Scales a cropped picture down to at most 1280 pixels wide, compresses it
 * and uploads it, filling the chosen poster slot. Clears the working flag
 * when done.
 */
internal suspend fun uploadPosterBitmap(
    picture: Bitmap,
    store: AppStore,
    kind: String,
    choice: PosterChoice,
    working: MutableState<Boolean>
) {
    val maxWidth = min(picture.width, 1280)
    // This is the target height, 1.25 times the width (for example 1280 gives 1600). Only pictures
    // wider than 1280 are rescaled; narrower ones pass through at their own size.
    val width = (maxWidth / 0.8f).toInt()
    val shaped = if (picture.width != maxWidth) {
        Bitmap.createScaledBitmap(picture, maxWidth, width, true)
    } else {
        picture
    }
    val encoded = Media.jpegBase64(shaped, 819200)
    // On a null encoding this returns early, so the flag is cleared here as well.
    if (encoded == null) {
        store.show("That picture is too detailed. Try another one.", true)
        working.value = false
        return
    }
    // If the upload returns null, the slot keeps its old id and url. The flag is still cleared
    // below.
    store.uploadPoster(kind, encoded, shaped.width, shaped.height)?.let { (fileId, uploadedUrl) ->
        choice.id = fileId
        choice.url = uploadedUrl
    }
    working.value = false
}
