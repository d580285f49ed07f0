package com.welrovio.laundryroom.data

import com.welrovio.laundryroom.R

/** Whether a machine is a washer, a dryer, or a cabinet. */
enum class MachineKind(val raw: String) {
    Washer("washer"),
    Dryer("dryer"),
    /**
     * Cabinet shares the dryer labels and verb.
     */
    Cabinet("cabinet");

    /** Start-button label, e.g. "Start wash". */
    val startLabel: String get() = if (this == Washer) "Start wash" else "Start drying"

    /** Active-state verb, e.g. "Washing". */
    val verb: String get() = if (this == Washer) "Washing" else "Drying"

    /** The kind's picture on board cards. */
    val glyph: Int get() = when (this) { Washer -> R.drawable.ic_washer; Dryer -> R.drawable.ic_dryer; Cabinet -> R.drawable.ic_cabinet }

    /** Built-in cycle length in seconds: 45, 60 and 90 minutes, as in the store's per-kind defaults. */
    val seconds: Long get() = 60L * when (this) { Washer -> 45; Dryer -> 60; Cabinet -> 90 }

    companion object {
        /**
         * Unknown or null raw values fall back to Washer instead of failing.
         */
        fun from(raw: String?): MachineKind = entries.firstOrNull { it.raw == raw } ?: Washer
    }
}
