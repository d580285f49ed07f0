/*
 * Turns an item count, fabric mix and soil level into a load estimate: weight, fill against
 * capacity, a load verdict, millilitres of detergent and a pod count. compute does all the
 * arithmetic from the thresholds in TipTool.Dose, and kgLine only formats the stored weight.
 */
package com.welrovio.laundryroom.data

import kotlin.math.roundToInt

data class DoseResult(
    val items: Int, val kg: Double, val fill: Double,
    val ml: Int, val pods: Int, val load: Load,
) {
    enum class Load(val text: String) {
        Small("Small load. Fine, just less detergent"),
        Good("Good load"),
        Full("Full. Hand-flat test before you close it"),
        Over("Too full: split it into two loads"),
    }

    /** "≈ 3.6 of 7.5 kg". */
    fun kgLine(capacityKg: Double): String {
        fun oneDecimal(x: Double) = ((x * 10).roundToInt() / 10.0).toString()
        // Only the capacity loses a trailing ".0", so 3.6 and 7.0 read "≈ 3.6 of 7 kg".
        return "≈ ${oneDecimal(kg)} of ${oneDecimal(capacityKg).removeSuffix(".0")} kg"
    }

    companion object {
        fun compute(
            t: TipTool.Dose,
            items: Int,
            mix: TipTool.Dose.Mix,
            soil: TipTool.Dose.Soil,
        ): DoseResult {
            // The count is clamped, so 0 items still counts as 1.
            val n = items.coerceIn(1, t.maxItems)
            val kg = n * mix.kg
            val fill = kg / t.capacityKg
            // Checks run from fullest down, so a fill above 1.0 is Over even though it also
            // exceeds handFlat.
            val load = when {
                fill > 1.0 -> Load.Over
                fill > t.handFlat -> Load.Full
                fill < 0.35 -> Load.Small
                else -> Load.Good
            }
            val base = soil.ml * (if (fill <= t.halfLoad) t.halfFactor else 1.0)
            // Rounds to the nearest 5 ml with a 25 ml floor, e.g. base 47 gives 9.4, then 9, then
            // 45.
            val ml = maxOf(25.0, (base / 5).roundToInt() * 5.0)
            // Dirty soil or a fill above twoPodsAbove asks for two pods.
            val pods = if (soil.key == "dirty" || fill > t.twoPodsAbove) 2 else 1
            return DoseResult(n, kg, fill, ml.roundToInt(), pods, load)
        }
    }
}
