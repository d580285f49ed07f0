/*
 * Turns a parsed JSON object into one of three tip tools: care-label symbols, fabric verdicts, or
 * dose settings. Parsing starts in from, which needs a "title" and then branches on "type". Each
 * branch keeps only list entries that have their required fields, and rejects the whole tool when
 * nothing usable is left. Missing optional text either stays null or becomes an empty string,
 * depending on the field.
 */
package com.welrovio.laundryroom.data

/**
 * A per-kind tool shown with the tips. Parsed from JSON by [from], keyed on the "type" field;
 * unknown types or entries without usable content yield null.
 */
sealed interface TipTool {
    val title: String

    /**
     * In from, a capacityKg that is absent or not above zero becomes 7.0, and maxItems is clamped
     * to 2..200, so 500 becomes 200 and 1 becomes 2; the other numbers only get defaults.
     */
    data class Dose(
        override val title: String,
        val hint: String?,
        val capacityKg: Double,
        val maxItems: Int,
        val defaultItems: Int,
        val mixes: List<Mix>,
        val soils: List<Soil>,
        val halfLoad: Double,
        val halfFactor: Double,
        val twoPodsAbove: Double,
        val handFlat: Double,
        val note: String?
    ) : TipTool {
        data class Mix(val key: String, val icon: String?, val label: String, val kg: Double)
        data class Soil(val key: String, val label: String, val ml: Int)
    }

    // sealed = every subclass lives in this file, so `when` over TipTool is exhaustive.
    data class Labels(override val title: String, val symbols: List<CareLabel>) : TipTool
    data class Fabrics(override val title: String, val items: List<Fabric>) : TipTool

    companion object {
        fun from(j: JsonMap): TipTool? {
            val title = str(j, "title") ?: return null
            // The ifEmpty blocks use a non-local return, so an empty list makes from itself return
            // null rather than building a tool with no entries.
            return when (str(j, "type")) {
                "labels" -> Labels(title, objects(j, "symbols").mapNotNull { o ->
                    val key = str(o, "key") ?: return@mapNotNull null
                    val text = str(o, "text") ?: return@mapNotNull null
                    CareLabel(key, text)
                }.ifEmpty { return null })
                "fabrics" -> Fabrics(title, objects(j, "items").mapNotNull { o ->
                    Fabric(str(o, "icon") ?: "", str(o, "label") ?: return@mapNotNull null,
                        Verdict.from(str(o, "verdict")), str(o, "text") ?: "")
                }.ifEmpty { return null })
                "dose" -> {
                    // A mix needs a label and a kg value; a missing key becomes "" and a missing
                    // icon stays null.
                    val mixes = objects(j, "mixes").mapNotNull { o ->
                        Dose.Mix(str(o, "key") ?: "", str(o, "icon"),
                            str(o, "label") ?: return@mapNotNull null, double(o, "kg") ?: return@mapNotNull null)
                    }
                    val soils = objects(j, "soils").mapNotNull { o ->
                        Dose.Soil(str(o, "key") ?: "", str(o, "label") ?: return@mapNotNull null,
                            int(o, "ml") ?: return@mapNotNull null)
                    }
                    // If either list is empty, the whole dose tool is rejected, even when the
                    // other list has entries.
                    if (mixes.isEmpty() || soils.isEmpty()) return null
                    // Missing numeric fields fall back to built-in defaults; a non-positive capacity is ignored.
                    Dose(title, str(j, "hint"),
                        double(j, "capacityKg")?.takeIf { it > 0 } ?: 7.0,
                        (int(j, "maxItems") ?: 40).coerceIn(2, 200),
                        int(j, "defaultItems") ?: 12,
                        mixes, soils,
                        double(j, "halfLoad") ?: 0.5, double(j, "halfFactor") ?: 0.7,
                        double(j, "twoPodsAbove") ?: 0.7, double(j, "handFlat") ?: 0.85,
                        str(j, "note"))
                }
                else -> null
            }
        }
    }
}
