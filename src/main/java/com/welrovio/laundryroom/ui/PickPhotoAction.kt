/*
 * Suspend action that decodes the picked image and puts the bitmap into the cropping state, or
 * shows a message through the store when decoding gives nothing.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.services.Media
import com.welrovio.laundryroom.store.AppStore

import kotlinx.coroutines.CoroutineScope

internal class PickPhotoAction(
    private val context: Context,
    private val uri: Uri,
    private val store: AppStore,
    private val cropping: MutableState<Bitmap?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val bmp = Media.decode(context, uri)
        // On a null bitmap, cropping is not assigned, so any earlier value stays in place.
        if (bmp == null) store.show("Couldn't open that picture. Try another one.", true)
        else cropping.value = bmp
    }
}
