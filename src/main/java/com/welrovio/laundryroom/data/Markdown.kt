package com.welrovio.laundryroom.data

// A small Markdown subset: **bold**, *italic*, [text](https-url),
// and "- " or "* " bullets. Everything else renders as plain text.
object Markdown {
    data class Span(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val link: String? = null,
    )

    data class Block(val spans: List<Span>, val bullet: Boolean) {
        val text: String get() = spans.joinToString("") { it.text }
    }

    // One inline pass covers all three styles. The bold/italic spans must
    // start and end on a non-space, so `a * b * c` stays plain text.
    private val INLINE =
        Regex(
            """\[([^\]\n]+)\]\((https://[^\s)]+)\)|\*\*([^\s*](?:[^*\n]*[^\s*])?)\*\*|\*([^\s*](?:[^*\n]*[^\s*])?)\*""",
        )

    private val BULLET = Regex("""^\s*[-*]\s+(.*)$""")

    fun blocks(text: String): List<Block> {
        val out = mutableListOf<Block>()
        val paragraph = mutableListOf<String>()

        fun flush() {
            if (paragraph.isEmpty()) return
            // Lines stay joined by "\n". The inline pattern excludes newlines, so no style or link
            // spans two lines.
            out += Block(inline(paragraph.joinToString("\n")), false)
            paragraph.clear()
        }
        // Normalizing CRLF first keeps a stray "\r" out of paragraph text.
        for (line in text.replace("\r\n", "\n").split("\n")) {
            // A bare "- " still matches and yields a bullet block with no spans.
            val bullet = BULLET.find(line)
            when {
                bullet != null -> {
                    flush()
                    out += Block(inline(bullet.groupValues[1].trim()), true)
                }

                line.isBlank() -> {
                    flush()
                }

                else -> {
                    paragraph += line
                }
            }
        }
        flush()
        return out
    }

    fun inline(
        source: String,
        bold: Boolean = false,
    ): List<Span> {
        val out = mutableListOf<Span>()
        var at = 0
        for (m in INLINE.findAll(source)) {
            if (m.range.first > at) out += Span(source.substring(at, m.range.first), bold = bold)
            // A matched group is never empty, so the first non-empty value shows which alternative
            // matched. Unmatched groups read as "".
            val (label, url, bolded, italic) = m.destructured
            when {
                url.isNotEmpty() -> {
                    out += Span(label, bold = bold, link = url)
                }

                // Bold content is parsed again so links inside it stay bold.
                bolded.isNotEmpty() -> {
                    out += inline(bolded, bold = true)
                }

                italic.isNotEmpty() -> {
                    // Italic text is not parsed again, so a link inside it stays literal.
                    out += Span(italic, bold = bold, italic = true)
                }
            }
            // range.last is inclusive, hence the +1.
            at = m.range.last + 1
        }
        if (at < source.length) out += Span(source.substring(at), bold = bold)
        return out
    }

    // Unstyled text; keeps bullets, drops the rest.
    fun plain(text: String): String =
        blocks(text).joinToString("\n") { if (it.bullet) "• ${it.text}" else it.text }
}
