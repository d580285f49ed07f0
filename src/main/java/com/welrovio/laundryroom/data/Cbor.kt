/*
 * Decodes one CBOR item from a byte array into Kotlin values. A Reader moves a cursor p through
 * the array: it reads a head byte, splits it into a major type and additional info, and recurses
 * for array elements, map keys and values, and tagged items. Integers come back as Long, byte
 * strings as ByteArray, text as String, arrays as ArrayList and maps as LinkedHashMap in input
 * order. Reading past the end throws IllegalArgumentException.
 */
package com.welrovio.laundryroom.data

/**
 * A minimal CBOR decoder. It decodes plain data — maps, arrays, strings, numbers, booleans,
 * null — plus byte strings; map keys are returned as-is, so maps with non-string keys
 * (e.g. integers) work. Floats are skipped and read as null.
 */
object Cbor {
    /**
     * Only the first top-level item is decoded; any bytes after it are ignored.
     */
    fun decode(data: ByteArray, offset: Int = 0): Any? = Reader(data, offset).value()

    private class Reader(private val d: ByteArray, var p: Int) {
        private fun byte(): Int {
            if (p >= d.size) throw IllegalArgumentException("truncated CBOR")
            return d[p++].toInt() and 0xff
        }

        // Info below 24 is the value itself; 24 to 27 read 1, 2, 4 or 8 following bytes,
        // big-endian. For example, head 0x19 followed by 0x01 0x00 gives 256. Info 28 to 31,
        // including indefinite length, throws.
        private fun length(info: Int): Long = when {
            info < 24 -> info.toLong()
            info == 24 -> byte().toLong()
            info == 25 -> ((byte() shl 8) or byte()).toLong()
            info == 26 -> {
                var acc = 0L
                repeat(4) { acc = (acc shl 8) or byte().toLong() }
                acc
            }
            info == 27 -> {
                var acc = 0L
                repeat(8) { acc = (acc shl 8) or byte().toLong() }
                acc
            }
            else -> throw IllegalArgumentException("unsupported CBOR length")
        }

        private fun bytes(n: Long): ByteArray {
            // Checking against the bytes left means n fits in an Int when toInt is called below.
            if (n < 0 || n > d.size - p) throw IllegalArgumentException("truncated CBOR")
            val out = d.copyOfRange(p, p + n.toInt())
            p += n.toInt()
            return out
        }

        fun value(): Any? {
            val head = byte()
            val major = head shr 5
            val info = head and 31
            return when (major) {
                0 -> length(info)                       // unsigned
                // Major type 1 stores -1 - n, so n = 9 decodes as -10.
                1 -> -1 - length(info)                  // negative
                2 -> bytes(length(info))                // byte string
                3 -> String(bytes(length(info)))        // text string
                4 -> {                                  // array
                    val n = length(info)
                    // Each element takes at least one byte, so a count larger than the whole input
                    // is rejected before allocating.
                    if (n > d.size) throw IllegalArgumentException("bad CBOR array")
                    ArrayList<Any?>(n.toInt()).apply { repeat(n.toInt()) { add(value()) } }
                }
                5 -> {                                  // map
                    val n = length(info)
                    if (n > d.size) throw IllegalArgumentException("bad CBOR map")
                    LinkedHashMap<Any?, Any?>().apply {
                        repeat(n.toInt()) {
                            val key = value()
                            this[key] = value()
                        }
                    }
                }
                // The tag number is read and dropped, and the tagged item is returned in its
                // place.
                6 -> { length(info); value() }          // tag (ignored)
                else -> when (info) {
                    20 -> false
                    21 -> true
                    // Simple values 22 (null) and 23 (undefined) both decode as null.
                    22, 23 -> null
                    // Float payloads are still consumed so the cursor stays aligned with the next
                    // item.
                    25 -> { bytes(2); null }            // float16 (skipped)
                    26 -> { bytes(4); null }            // float32
                    27 -> { bytes(8); null }            // float64
                    else -> throw IllegalArgumentException("unsupported CBOR value")
                }
            }
        }
    }
}
