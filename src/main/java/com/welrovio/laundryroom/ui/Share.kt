/*
 * Builds deep links to items on a floor and shares them, either as plain text through the system
 * share sheet or as a rendered 1080×1350 poster image that carries a QR code of the link.
 * shareLink assembles the URL from the store's server address and a floor code. shareItem and
 * SharePosterDialog both resolve that URL first and stop when it is null. For the poster,
 * drawPoster paints the bitmap, posterUri writes it as a PNG into the app cache and exposes it
 * through FileProvider, and sharePoster hands that Uri to the chooser with a read grant. The
 * dialog resolves the link, then draws the poster on a background dispatcher, and enables each
 * share button only once its input exists.
 */
package com.welrovio.laundryroom.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.store.AppStore

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The deep link for [kind]/[id], on the floor being viewed. */
fun AppStore.shareLink(kind: String, id: Int): String? {
    // With no server URL there is nothing to link to, so callers get null and skip sharing.
    val base = serverUrl ?: return null
    // The floor code comes from ApiClient.viewFloor first, then the floor in the store's current
    // state, then the literal constant.
    val code = ApiClient.viewFloor ?: state?.floor?.code ?: "0900"
    return "${base.trimEnd('/')}/$code/$kind/$id"
}

/**
 * Share `title` and its link for [kind]/[id]: asks the store for the share URL
 * and opens the system share sheet. Does nothing when no URL is returned.
 */
fun shareItem(context: Context, store: AppStore, kind: String, id: Int, title: String) {
    store.launch {
        // A null link ends the launched block quietly, with no share sheet and no message.
        val url = store.shareLink(kind, id) ?: return@launch
        shareText(context, url, title)
    }
}

// --- text share -------------------------------------------------------------

private fun shareText(context: Context, url: String, title: String) {
    // Titles over 140 characters keep 139 and gain an ellipsis, so the result is exactly 140;
    // sharePoster applies the same rule.
    val t = title.trim().let { if (it.length > 140) it.take(139) + "…" else it }
    // With an empty title the body is just the link; otherwise the title and the link sit on
    // separate lines.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, t)
        .putExtra(Intent.EXTRA_TEXT, if (t.isEmpty()) url else "$t\n$url")
    // NEW_TASK lets the chooser start even when the given context is not an Activity.
    context.startActivity(
        Intent.createChooser(intent, I18n.tr("Share"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

// --- branded poster --------------------------------------------------------

private fun parseColor(hex: String?, fallback: Int): Int =
    hex?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: fallback

/** Render the branded 1080×1350 poster card for [spec] to a Bitmap. */
fun drawPoster(spec: PosterSpec, url: String): Bitmap {
    // The fixed 4:5 size matches the 0.8 aspect ratio of the dialog's preview box.
    val w = 1080; val h = 1350
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val pad = 72f
    val white = Color.WHITE

    // Background: diagonal gradient.
    val c0 = parseColor(spec.colors.getOrNull(0), 0xFF2457C5.toInt())
    // The first two spec colours are the gradient's start and end; a missing or unparsable entry
    // falls back to the built-in default through parseColor.
    val c1 = parseColor(spec.colors.getOrNull(1), 0xFF3BA7A0.toInt())
    val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    bg.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), c0, c1, Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bg)
    // The shader is cleared so that later fills with the same paint use plain colours.
    bg.shader = null

    // Decorative light discs for depth.
    bg.color = (0x1AFFFFFF); c.drawCircle(w - 90f, 120f, 260f, bg)
    // The same paint switches to stroke for the ring, then back to FILL, which the pill and card
    // draws below rely on.
    bg.style = Paint.Style.STROKE; bg.strokeWidth = 34f; bg.color = (0x29FFFFFF)
    c.drawCircle(w - 90f, 120f, 200f, bg); bg.style = Paint.Style.FILL

    val heading = Typeface.create("sans-serif-black", Typeface.NORMAL)
    val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    val bold = Typeface.create("sans-serif", Typeface.BOLD)

    // Tag pill.
    var y = pad
    val tagP = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = bold; textSize = 34f; color = white
    }
    val tagW = tagP.measureText(spec.tag)
    val pillH = 62f; val pillW = tagW + 48f
    bg.color = (0x38FFFFFF)
    c.drawRoundRect(pad, y, pad + pillW, y + pillH, 31f, 31f, bg)
    // Subtracting half of descent plus ascent (ascent is negative) puts the middle of the text box
    // at the middle of the pill.
    c.drawText(spec.tag, pad + 24f, y + pillH / 2f - (tagP.descent() + tagP.ascent()) / 2f, tagP)
    // y starts at 72 and becomes 72 + 62 + 48 = 182 here, which is topY.
    y += pillH + 48f

    // Reserve the QR card at the bottom, then size the heading to fit the remaining middle block.
    val footerTop = h - 56f - 250f
    val topY = y
    // footerTop is 1350 − 56 − 250 = 1044, so bottomLimit is 994 and availH is 994 − 182 = 812 px
    // for the emoji, heading and body.
    val bottomLimit = footerTop - 50f
    val availH = bottomLimit - topY
    val emojiH = spec.emoji?.let { 230f } ?: 0f
    val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = medium; textSize = 40f; color = 0xE0FFFFFF.toInt()
    }
    val lines = spec.lines.filter { it.isNotBlank() }
    // Each body line takes 56 px, plus a 22 px gap above the block, so three lines reserve 190 px.
    val bodyH = if (lines.isEmpty()) 0f else lines.size * 56f + 22f

    var layout: StaticLayout? = null
    if (spec.quote != null) {
        // Quote: shrink the font until it fits the remaining space without ellipsis.
        for (size in listOf(72f, 62f, 54f, 46f)) {
            val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = bold; textSize = size; color = white }
            // For example, at size 72 with an emoji and three body lines: (812 − 230 − 190) / (72
            // × 1.25) = 392 / 90, giving 4 lines; the count is never below 1.
            val maxLines = (((availH - emojiH - bodyH) / (size * 1.25f)).toInt()).coerceAtLeast(1)
            layout = drawPosterLayout(w, pad, "\u201C${spec.quote}\u201D", p, maxLines, 1.18f)
            // The loop stops at the first size whose last line is not ellipsized; if no size fits,
            // the 46 px layout, possibly ellipsized, is kept.
            if (layout.getEllipsisCount(layout.lineCount - 1) == 0) break
        }
    } else {
        val head = spec.heading ?: spec.title
        for (size in listOf(104f, 88f, 74f)) {
            val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = heading; textSize = size; color = white }
            layout = drawPosterLayout(w, pad, head, p, 3, 1.0f)
            // Up to three lines are allowed, but the loop prefers a size needing two or fewer; at
            // 74 px, the last size, three lines are accepted and anything longer is ellipsized.
            if (layout.lineCount <= 2) break
        }
    }
    // This is non-null because each branch's loop runs at least once and assigns the layout.
    val headLayout = layout!!

    // Place heading + emoji + body a little above the middle of the free block.
    val freeSpace = (availH - (emojiH + headLayout.height + bodyH)).coerceAtLeast(0f)
    // Spare height is split so 42% lies above the block; 100 px spare starts the block 42 px below
    // topY.
    var blockY = topY + freeSpace * 0.42f

    spec.emoji?.let {
        val ep = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 170f }
        // drawText takes a baseline, so subtracting the negative ascent puts the top of the glyphs
        // at blockY.
        c.drawText(it, pad - 6f, blockY - ep.ascent(), ep)
        blockY += emojiH
    }
    // StaticLayout draws at the origin, so the canvas is translated for it and then restored.
    c.save(); c.translate(pad, blockY); headLayout.draw(c); c.restore()
    blockY += headLayout.height

    if (lines.isNotEmpty()) {
        blockY += 22f
        // Lines whose top would fall below 1044 − 70 = 974 are skipped rather than drawn over the
        // QR card; each drawn line is ellipsized to the poster width minus both pads.
        lines.forEach { ln ->
            if (blockY > footerTop - 70f) return@forEach
            c.drawText(
                TextUtils.ellipsize(ln, bodyPaint, w - 2 * pad, TextUtils.TruncateAt.END).toString(),
                pad, blockY - bodyPaint.ascent(), bodyPaint
            )
            blockY += 56f
        }
    }

    // QR code card at the bottom.
    val card = 250f
    val cardTop = footerTop
    val cardX = 56f
    val cardRight = w - 56f
    bg.color = white
    // The shadow is set only for the card and cleared right after, so the QR cells and later fills
    // have none.
    bg.setShadowLayer(40f, 0f, 12f, 0x2E000000)
    c.drawRoundRect(cardX, cardTop, cardRight, cardTop + card, 40f, 40f, bg)
    bg.clearShadowLayer()
    // Any encoding failure is swallowed; the card is then drawn without a code, and the captions
    // beside it still appear.
    runCatching {
        // Width and height 0 ask for the smallest matrix, and margin 0 drops the quiet zone
        // because the white card already surrounds it.
        val bits = QRCodeWriter().encode(
            url, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M)
        )
        val n = bits.width
        // Inset by 30 px on each side, the code spans 190 px; with 25 modules, for example, each
        // cell is 7.6 px.
        val cell = (card - 60f) / n
        val qx = cardX + 30f; val qy = cardTop + 30f
        bg.color = 0xFF1F2D36.toInt()
        for (yy in 0 until n) for (xx in 0 until n) {
            // Each dark cell overlaps its neighbour by 0.5 px so fractional cell sizes leave no
            // hairline gaps.
            if (bits.get(xx, yy)) c.drawRect(qx + xx * cell, qy + yy * cell, qx + (xx + 1) * cell + 0.5f, qy + (yy + 1) * cell + 0.5f, bg)
        }
    }

    // Scan-to-open text beside the QR code.
    val textX = cardX + 30f + (card - 60f) + 36f
    // textX is 56 + 30 + 190 + 36 = 312, so each caption gets 1024 − 312 − 30 = 682 px.
    val textW = cardRight - textX - 30f
    drawPosterLine(c, textW, textX, com.welrovio.laundryroom.data.I18n.tr("Scan to open"), 44f, heading, 0xFF1F2D36.toInt(), cardTop + 42f)
    // Dropping the scheme saves width before ellipsizing.
    drawPosterLine(c, textW, textX, url.removePrefix("https://").removePrefix("http://"), 30f, medium, 0xFF5F6E76.toInt(), cardTop + 104f)
    drawPosterLine(c, textW, textX, "Hissi", 30f, bold, 0xFF1D7A4A.toInt(), cardTop + 158f)

    return bmp
}

/**
 * Wraps text to the poster width minus both pads (936 px), ellipsizing past maxLines; spacing
 * multiplies line height rather than adding pixels.
 */
private fun drawPosterLayout(width: Int, pad: Float, text: String, paint: TextPaint, maxLines: Int, spacing: Float): StaticLayout =
    StaticLayout.Builder.obtain(text, 0, text.length, paint, (width - 2 * pad).toInt())
        .setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END)
        .setLineSpacing(0f, spacing).build()

/** Draw a single line, ellipsized to [maxWidth], with its top edge at [top]. */
private fun drawPosterLine(c: Canvas, maxWidth: Float, x: Float, text: String, size: Float, face: Typeface, color: Int, top: Float) {
    val p = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = face; textSize = size; this.color = color }
    c.drawText(
        TextUtils.ellipsize(text, p, maxWidth, TextUtils.TruncateAt.END).toString(),
        x, top - p.ascent(), p
    )
}

private fun posterUri(context: Context, spec: PosterSpec, bmp: Bitmap): Uri {
    val dir = File(context.cacheDir, "share").apply { mkdirs() }
    // Every earlier file is deleted first, so the directory holds only the poster being shared.
    dir.listFiles()?.forEach { it.delete() }
    val f = File(dir, "${spec.kind}-${spec.id}.png")
    // PNG is lossless, so the quality argument of 100 has no effect.
    FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // FileProvider returns a Uri only if that authority's configured paths include cacheDir/share.
    return FileProvider.getUriForFile(context, "${context.packageName}.camera", f)
}

/** Share the poster image together with its deep link. */
fun sharePoster(context: Context, spec: PosterSpec, bmp: Bitmap, url: String) {
    val uri = posterUri(context, spec, bmp)
    val t = spec.title.trim().let { if (it.length > 140) it.take(139) + "…" else it }
    val intent = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, "$t\n$url")
        .putExtra(Intent.EXTRA_SUBJECT, t)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The clip carries the Uri so the read grant on the intent reaches the receiving app; the
    // chooser gets the grant flag too.
    intent.clipData = ClipData.newRawUri(t, uri)
    context.startActivity(
        Intent.createChooser(intent, I18n.tr("Share"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}

/** Preview the poster and offer to share it or just its link; closes when no link is available. */
@Composable
fun SharePosterDialog(store: AppStore, spec: PosterSpec, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val colors = Laundry.colors
    // Resolution reruns whenever spec changes; a null link closes the dialog at once.
    val url by produceState<String?>(null, spec) {
        val resolved = store.shareLink(spec.kind, spec.id)
        if (resolved == null) onDismiss()
        value = resolved
    }
    // The poster is redrawn when spec or url changes, off the main thread; if drawing fails the
    // value stays null, so the spinner stays and the poster button stays disabled.
    val bmp by produceState<Bitmap?>(null, spec, url) {
        value = url?.let { u -> withContext(Dispatchers.Default) { runCatching { drawPoster(spec, u) }.getOrNull() } }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close", color = colors.blue) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(0.8f).clip(RoundedCornerShape(16.dp))
                        .background(colors.glass), contentAlignment = Alignment.Center
                ) {
                    // A local copy allows the smart cast that the delegated state property does
                    // not.
                    val b = bmp
                    if (b != null) { Image(b.asImageBitmap(), spec.title, modifier = Modifier.fillMaxSize()) }
                    else CircularProgressIndicator()
                }
                Text(
                    "Only people on the floor can open the link.",
                    color = colors.secondary,
                    fontSize = 13.sp
                )
                PillButton(
                    "Share the poster",
                    {
                        val u = url; val b = bmp
                        // The dialog closes whether or not anything was shared.
                        if (b != null && u != null) sharePoster(context, spec, b, u)
                        onDismiss()
                    },
                    Modifier.fillMaxWidth(), enabled = bmp != null,
                )
                OutlinePillButton(
                    "Share the link",
                    {
                        // Sharing the link needs only the url, so this button works before the
                        // poster finishes drawing.
                        url?.let { shareText(context, it, spec.title) }
                        onDismiss()
                    },
                    Modifier.fillMaxWidth(), enabled = url != null
                )
            }
        }
    )
}
