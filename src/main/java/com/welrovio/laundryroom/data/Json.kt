/*
 * Turns JSON text into plain Kotlin values and back, and reads typed fields out of the decoded
 * maps. `parse` drives a `Reader` whose one cursor `i` moves forward through the text: `value`
 * picks a branch from the next character, and objects and lists call back into it for each
 * element. `stringify` walks the value with `write` and `quote`. The field readers at the end
 * never throw: they cast and give null or an empty list on a mismatch. Objects come out as
 * LinkedHashMaps, which keep key order.
 */
package com.welrovio.laundryroom.data

/** A decoded JSON object. */
typealias JsonMap = Map<String, Any?>

/**
 * A small JSON reader and writer. Objects become `Map<String, Any?>`, arrays `List<Any?>`, and
 * every number a Double, as the parsers expect.
 */
object Json {
    /** The value [text] holds; throws on text that isn't JSON. */
    fun parse(text: String): Any? {
        val r = Reader(text)
        val v = r.value()
        r.space()
        // Anything left after the value and its trailing whitespace fails, e.g. "1 2".
        if (r.i < text.length) r.fail()
        return v
    }

    /** The object [text] holds, or null when it isn't a JSON object. */
    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?>? =
        try { parse(text) as? Map<String, Any?> } catch (_: Exception) { null }

    /** Maps, lists, strings, numbers, booleans and null as JSON text; whole numbers lose their ".0". */
    fun stringify(value: Any?): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, v: Any?) {
        when (v) {
            null -> out.append("null")
            is String -> quote(out, v)
            is Boolean -> out.append(v)
            is Double, is Float -> {
                // A Float is widened to Double before the checks.
                val d = (v as Number).toDouble()
                // NaN and infinities have no JSON form, so they are written as null. A whole value
                // below 1e15 loses its fraction, e.g. 3.0 → "3", while 1e15 prints as "1.0E15".
                if (d.isNaN() || d.isInfinite()) out.append("null")
                else if (d == Math.rint(d) && Math.abs(d) < 1e15) out.append(d.toLong()) else out.append(d)
            }
            is Number -> out.append(v.toString())
            is Map<*, *> -> {
                out.append('{')
                var first = true
                // Keys are written through `toString`, so non-string keys become strings.
                for ((k, x) in v) {
                    if (!first) out.append(',')
                    first = false
                    quote(out, k.toString()); out.append(':'); write(out, x)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                v.forEachIndexed { n, x -> if (n > 0) out.append(','); write(out, x) }
                out.append(']')
            }
            is Array<*> -> write(out, v.asList())
            else -> quote(out, v.toString())
        }
    }

    private fun quote(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c < ' ' || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", c.code)) else out.append(c)
        }
        out.append('"')
    }

    /** Recursive descent over the text, one value at a time. */
    private class Reader(val s: String) {
        /**
         * Shared cursor: each method starts at `i` and leaves it just past what it read.
         */
        var i = 0

        /**
         * The message gives the offset where reading stopped.
         */
        fun fail(): Nothing = throw IllegalArgumentException("Bad JSON at $i")

        fun space() { while (i < s.length && s[i].isWhitespace()) i++ }

        fun value(): Any? {
            space()
            if (i >= s.length) fail()
            // Any other first character goes to `number`, which fails when no number parses.
            return when (s[i]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        /**
         * The whole word must be present, e.g. "tru" fails; text following it, as in "trueX",
         * fails later at the caller.
         */
        fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail()
            i += w.length
            return v
        }

        fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            // Steps over '{' before looking for '}' or the first key.
            i++
            space()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                space()
                if (i >= s.length || s[i] != '"') fail()
                // A repeated key overwrites the value but keeps the position of its first
                // appearance.
                val k = string()
                space()
                if (i >= s.length || s[i] != ':') fail()
                i++
                m[k] = value()
                space()
                if (i >= s.length) fail()
                // The separator is consumed; on anything else `i` backs up so the error points at
                // that character.
                when (s[i++]) {
                    ',' -> continue
                    '}' -> return m
                    else -> { i--; fail() }
                }
            }
        }

        fun list(): List<Any?> {
            val l = ArrayList<Any?>()
            // Steps over '['; an empty list is handled before the loop so "[]" does not try to
            // read a value.
            i++
            space()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l.add(value())
                space()
                if (i >= s.length) fail()
                when (s[i++]) {
                    ',' -> continue
                    ']' -> return l
                    else -> { i--; fail() }
                }
            }
        }

        fun string(): String {
            val b = StringBuilder()
            // Steps over the opening quote; the closing one ends the loop.
            i++
            while (true) {
                if (i >= s.length) fail()
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c != '\\' -> b.append(c)
                    // A backslash at the end of the text fails instead of reading past it.
                    i >= s.length -> fail()
                    else -> when (val e = s[i++]) {
                        '"', '\\', '/' -> b.append(e)
                        'n' -> b.append('\n')
                        'r' -> b.append('\r')
                        't' -> b.append('\t')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'u' -> {
                            if (i + 4 > s.length) fail()
                            // Exactly four hex digits become one char, so a surrogate pair arrives
                            // as two escapes and two chars.
                            b.append(s.substring(i, i + 4).toIntOrNull(16)?.toChar() ?: fail())
                            i += 4
                        }
                        else -> fail()
                    }
                }
            }
        }

        fun number(): Double {
            val start = i
            if (i < s.length && s[i] == '-') i++
            while (i < s.length && (s[i].isDigit() || s[i] in ".eE+-")) i++
            return s.substring(start, i).toDoubleOrNull() ?: run { i = start; fail() }
        }
    }
}

// ---- reading fields of a decoded object --------------------------------------------------------
// Each reader comes twice: `j.str("k")` and `str(j, "k")`. A missing key or a value of another
// type gives null (an empty list for `objects`); numbers may arrive as any Number.

@JvmName("strOf") fun Map<*, *>?.str(key: String): String? = this?.get(key) as? String
/**
 * Any Number is accepted and truncated, e.g. 2.9 → 2.
 */
@JvmName("intOf") fun Map<*, *>?.int(key: String): Int? = (this?.get(key) as? Number)?.toInt()
@JvmName("boolOf") fun Map<*, *>?.bool(key: String): Boolean? = this?.get(key) as? Boolean
@JvmName("doubleOf") fun Map<*, *>?.double(key: String): Double? = (this?.get(key) as? Number)?.toDouble()

@Suppress("UNCHECKED_CAST")
@JvmName("objOf") fun Map<*, *>?.obj(key: String): Map<String, Any?>? = this?.get(key) as? Map<String, Any?>

@Suppress("UNCHECKED_CAST")
@JvmName("objectsOf") fun Map<*, *>?.objects(key: String): List<Map<String, Any?>> =
    (this?.get(key) as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()

/**
 * Plain-function forms that delegate to the extension readers above.
 */
fun str(j: Map<*, *>?, key: String): String? = j.str(key)
fun int(j: Map<*, *>?, key: String): Int? = j.int(key)
fun bool(j: Map<*, *>?, key: String): Boolean? = j.bool(key)
fun double(j: Map<*, *>?, key: String): Double? = j.double(key)
fun obj(j: Map<*, *>?, key: String): Map<String, Any?>? = j.obj(key)
fun objects(j: Map<*, *>?, key: String): List<Map<String, Any?>> = j.objects(key)
