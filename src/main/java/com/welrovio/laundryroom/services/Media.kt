package com.welrovio.laundryroom.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.welrovio.laundryroom.data.ApiClient
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pictures: the ones a member picks, JPEG for uploads, and the server's pictures kept in memory. */
object Media {
    /** Picked pictures are scaled down until their longer side is at most this. */
    private const val MAX_SIDE = 2048
    private val cache = LruCache<String, ImageBitmap>(48)

    /** Reads a picked picture; null when it can't be read as an image. */
    suspend fun decode(context: Context, uri: Uri): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) { null }
    }

    /** The picture as Base64 JPEG of at most [maxBytes], at the best quality that fits; null when none does. */
    fun jpegBase64(bitmap: Bitmap, maxBytes: Int): String? {
        for (quality in 90 downTo 40 step 10) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= maxBytes) return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
        return null
    }

    /** Drops a server picture from memory, e.g. a replaced avatar. */
    fun forget(url: String?) {
        if (url != null) cache.remove(url)
    }

    internal fun cached(url: String): ImageBitmap? = cache.get(url)

    internal suspend fun load(api: ApiClient, url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        api.mediaBytes(url)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()
    }?.also { cache.put(url, it) }
}

/** A server picture under `/api/media/`, null until it has loaded or when it can't be. */
@Composable
fun rememberMedia(api: ApiClient?, url: String): ImageBitmap? {
    val image by produceState(Media.cached(url), api, url) {
        value = Media.cached(url)
        if (value == null && api != null) value = Media.load(api, url)
    }
    return image
}
