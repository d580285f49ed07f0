package com.welrovio.laundryroom.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.caverock.androidsvg.SVG
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.AppTheme
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads each theme's optional background pattern once and serves it as a
 * bitmap. Patterns are SVGs on the server, so [load] fetches the SVG, renders
 * it to a bitmap of the requested size and caches that render in memory and
 * on disk. Themes with no pattern just answer null.
 */
object Patterns {
    /**
     * A Compose state map, so composables reading image() recompose once load stores the bitmap.
     */
    private val images = mutableStateMapOf<String, ImageBitmap>()
    private val loading = HashSet<String>()

    // Cache key folds in the pixel size, so each size is rendered separately.
    private fun key(t: AppTheme, p: AppTheme.Pattern, px: Int) =
        "${t.id}-${p.v}-$px".replace(Regex("[^A-Za-z0-9_-]"), "_")

    /** The rendered pattern bitmap for [t] at [px], or null if it has no
     *  pattern or the image hasn't loaded yet. */
    fun image(t: AppTheme, px: Int): ImageBitmap? {
        val p = t.pattern ?: return null
        return images[key(t, p, px)]
    }

    /** Fetches, renders and caches the theme [t]'s pattern at [px]
     *  device-pixels. No-op if it has no pattern, is already cached, or a
     *  load is in flight. */
    suspend fun load(context: Context, server: String, t: AppTheme, px: Int) {
        val p = t.pattern ?: return
        val k = key(t, p, px)
        if (images.containsKey(k)) return
        // add returns false when the key is already present, so a second call for the same theme
        // and size returns while the first is still loading.
        if (!loading.add(k)) return
        try {
            val bitmap = withContext(Dispatchers.IO) {
                val dir = File(context.cacheDir, "patterns").apply { mkdirs() }
                val file = File(dir, "$k.png")
                // Disk cache first — costs no network, parsing, or rendering.
                if (file.exists()) BitmapFactory.decodeFile(file.path)?.let { return@withContext it }

                // Not cached yet: fetch the SVG off-main-thread, render it to a px×px bitmap.
                val bytes = ApiClient(server, null).iconBytes(p.url, 2097152) ?: return@withContext null
                val svg = SVG.getFromString(String(bytes, Charsets.UTF_8))
                // ARGB_8888 keeps transparency at 4 bytes per pixel; at px = 512 that is 1 MiB per
                // render.
                val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bmp), RectF(0f, 0f, px.toFloat(), px.toFloat()))

                // Drop all other cached renders of this theme.
                dir.listFiles()?.filter { it.name.startsWith("${t.id}-") && it.name != file.name }
                    ?.forEach { it.delete() }
                // A failed disk write is ignored; the render is still kept in memory.
                try {
                    FileOutputStream(file).use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
                } catch (_: Exception) {
                }
                bmp
            }
            if (bitmap != null) images[k] = bitmap.asImageBitmap()
        } catch (_: Exception) {
            // Leave it uncached; it will retry next time.
        } finally {
            // Always cleared, even after a failure, so a later call can try again.
            loading.remove(k)
        }
    }
}
