package com.welrovio.laundryroom.services

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.RectF
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.caverock.androidsvg.SVG
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.Json
import com.welrovio.laundryroom.data.str
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Synced machine art. Images live in the app's file store, fetched by
 * delta-sync against the server's icon list; bitmaps come from a
 * size-bounded cache.
 *
 * Fallback per name: synced file -> APK-bundled drawable.
 *
 * [revision] is Compose state, so readers redraw when it changes.
 */
object Arts {
    private data class Local(val v: String, val type: String, val file: File)

    private val index = ConcurrentHashMap<String, Local>()
    /**
     * Sized by bitmap bytes, not by entry count. A 256px ARGB_8888 square is 256*256*4 = 262,144
     * bytes, so about 32 of them fit in 8 MiB.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    @Volatile private var loaded = false

    /** Reads as state, so screens drawing art must compose-read this. */
    var revision by mutableIntStateOf(0)
        private set

    private fun dir(context: Context) = File(context.filesDir, "icons").apply { mkdirs() }

    private fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            // The second check inside the lock means concurrent first callers read the index file
            // only once.
            if (loaded) return
            val f = File(dir(context), "index.json")
            val root = if (f.exists()) Json.parseObject(f.readText()) else null
            for ((name, meta) in root.orEmpty()) {
                // Entries that aren't objects, that point at a missing file or that lack a version
                // are skipped. Type defaults to svg.
                val obj = meta as? Map<String, Any?> ?: continue
                val file = File(dir(context), obj.str("file") ?: continue)
                if (!file.exists()) continue
                index[name] = Local(obj.str("v") ?: continue, obj.str("type") ?: "svg", file)
            }
            loaded = true
        }
    }

    /** Blocking: pull the collection index and any changed/new icons. */
    fun sync(context: Context, api: ApiClient): Boolean {
        ensureLoaded(context)
        val remote = try { api.icons() } catch (_: Exception) { null } ?: return false
        var changed = false
        for ((name, meta) in remote.icons) {
            // Unchanged versions are skipped. Names not yet indexed compare against null and are
            // fetched.
            if (index[name]?.v == meta.v) continue
            val ext = when (meta.type) {
                "png" -> "png"; "webp" -> "webp"; "jpeg" -> "jpg"; else -> "svg"
            }
            // A failed download or write leaves the previous entry and its file in place.
            val bytes = api.iconBytes(meta.url) ?: continue
            // The version is part of the file name, so a new version writes a new file instead of
            // overwriting the one in use.
            val file = File(dir(context), "${safe(name)}-${safe(meta.v)}.$ext")
            try { file.writeBytes(bytes) } catch (_: Exception) { continue }
            // put returns the previous entry. Its file is deleted only when its path differs from
            // the one just written.
            index.put(name, Local(meta.v, meta.type, file))?.takeIf { it.file != file }?.file?.delete()
            changed = true
        }
        // Deleted upstream: drop the files.
        for (name in index.keys.toList()) {
            if (name !in remote.icons) {
                index.remove(name)?.file?.delete()
                changed = true
            }
        }
        if (changed) {
            save(context)
            cache.evictAll()   // version changes make stale keys miss anyway
        }
        return changed
    }

    /** Forces readers of [revision] to redraw. */
    fun bump() { revision++ }

    /**
     * For example, "top load.v2" becomes "top_load_v2". Distinct names can map to the same string.
     */
    private fun safe(s: String) = s.replace(Regex("[^A-Za-z0-9_-]"), "_")

    private fun save(context: Context) {
        val root = index.mapValues { (_, l) ->
            mapOf("v" to l.v, "type" to l.type, "file" to l.file.name)
        }
        try { File(dir(context), "index.json").writeText(Json.stringify(root)) } catch (_: Exception) {}
    }

    /** Square, transparent-frame bitmap at px^2, or null to fall back. */
    fun bitmap(context: Context, name: String?, px: Int): Bitmap? {
        if (name.isNullOrBlank() || px <= 0) return null
        ensureLoaded(context)
        val local = index[name]
        // For example, "washer@3@96". The version makes a synced update miss the old entries.
        val key = "$name@${local?.v ?: "bundled"}@$px"
        cache.get(key)?.let { return it }
        // A synced file that fails to render falls back to the bundled drawable.
        val bmp = (local?.let { render(it, px) } ?: bundled(context, name, px)) ?: return null
        cache.put(key, bmp)
        return bmp
    }

    /**
     * Bitmap at [heightPx] whose width follows the art's aspect, clamped
     * to [maxWidthPx]. Returns null when there's no art.
     */
    fun wide(context: Context, name: String?, heightPx: Int, maxWidthPx: Int): Bitmap? {
        if (name.isNullOrBlank() || heightPx <= 0) return null
        ensureLoaded(context)
        val local = index[name]
        // The "w" prefix keeps these keys apart from square bitmaps of the same size.
        val key = "$name@${local?.v ?: "bundled"}@w$heightPx"
        cache.get(key)?.let { return it }
        val bmp = try {
            when {
                local?.type == "svg" -> {
                    val svg = SVG.getFromString(local.file.readText())
                    val vb = svg.documentViewBox
                        ?: RectF(0f, 0f, svg.documentWidth.coerceAtLeast(1f), svg.documentHeight.coerceAtLeast(1f))
                    // A fixed viewBox plus 100% width and height makes the SVG scale to the target
                    // rect.
                    svg.setDocumentViewBox(vb.left, vb.top, vb.width(), vb.height())
                    svg.setDocumentWidth("100%")
                    svg.setDocumentHeight("100%")
                    val (w, h) = wideSize(heightPx, maxWidthPx, vb.width(), vb.height())
                    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                    val c = Canvas(out)
                    svg.renderToCanvas(c, RectF(0f, 0f, w.toFloat(), h.toFloat()))
                    out
                }
                local != null -> BitmapFactory.decodeFile(local.file.path)?.let { decoded ->
                    val (w, h) = wideSize(heightPx, maxWidthPx, decoded.width.toFloat(), decoded.height.toFloat())
                    Bitmap.createScaledBitmap(decoded, w, h, true)
                }
                else -> {
                    // Bundled drawable, drawn at the computed size.
                    val id = context.resources.getIdentifier(
                        "art_" + name.replace('-', '_'), "drawable", context.packageName)
                    val d = if (id == 0) null else androidx.core.content.ContextCompat.getDrawable(context, id)
                    if (d == null) null
                    else {
                        val (w, h) = wideSize(
                            heightPx, maxWidthPx, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
                        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                        d.setBounds(0, 0, w, h)
                        d.draw(Canvas(out))
                        out
                    }
                }
            }
        } catch (_: Exception) { null } ?: return null
        cache.put(key, bmp)
        return bmp
    }

    /**
     * Fit an aspect-preserving box of [maxWidthPx] x [heightPx] for a source
     * of [srcWidth] x [srcHeight]: height is fixed (the row height), width
     * follows the art but clamps so wildly wide art can't widen the row.
     */
    private fun wideSize(heightPx: Int, maxWidthPx: Int, srcWidth: Float, srcHeight: Float): Pair<Int, Int> {
        // Zero or negative source sizes are treated as square.
        val aspect = if (srcWidth > 0f && srcHeight > 0f) srcWidth / srcHeight else 1f
        val natural = (heightPx * aspect).toInt().coerceAtLeast(1)
        return if (natural > maxWidthPx) {
            // For example, height 48 with aspect 4 gives natural 192. With max 120 the result is
            // 120 x 30 (48*120/192), which keeps the aspect.
            maxWidthPx to (heightPx.toFloat() * maxWidthPx / natural).toInt().coerceAtLeast(1)
        } else {
            natural to heightPx
        }
    }

    private fun render(local: Local, px: Int): Bitmap? = try {
        if (local.type == "svg") {
            val svg = SVG.getFromString(local.file.readText())
            // Give every SVG a viewBox so it scales to the target size
            // instead of clipping.
            if (svg.documentViewBox == null) {
                svg.setDocumentViewBox(
                    0f, 0f, svg.documentWidth.coerceAtLeast(1f), svg.documentHeight.coerceAtLeast(1f)
                )
            }
            svg.setDocumentWidth("100%")
            svg.setDocumentHeight("100%")
            val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            svg.renderToCanvas(c, RectF(0f, 0f, px.toFloat(), px.toFloat()))
            out
        } else {
            BitmapFactory.decodeFile(local.file.path)?.let { fit(it, px) }
        }
    } catch (_: Exception) { null }

    /** APK-bundled icon, fitted into a px^2 square. */
    private fun bundled(context: Context, name: String, px: Int): Bitmap? {
        val id = context.resources.getIdentifier(
            "art_" + name.replace('-', '_'), "drawable", context.packageName)
        if (id == 0) return null
        return BitmapFactory.decodeResource(context.resources, id)?.let { fit(it, px) }
    }

    /** Center-fit into a transparent px^2 square. No-op when already sized. */
    private fun fit(src: Bitmap, px: Int): Bitmap {
        // Returns the source bitmap itself, not a copy.
        if (src.width == px && src.height == px) return src
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // The smaller scale wins so the whole image fits. 200x100 into 100 gives s 0.5, a 100x50
        // image with top offset 25.
        val s = minOf(px / src.width.toFloat(), px / src.height.toFloat())
        val w = src.width * s
        val h = src.height * s
        val l = (px - w) / 2
        val t = (px - h) / 2
        // Filtered drawing smooths the scaled pixels, and a null source rect draws the whole
        // bitmap.
        c.drawBitmap(src, null, RectF(l, t, l + w, t + h), android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
