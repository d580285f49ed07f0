package com.welrovio.laundryroom.services

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.welrovio.laundryroom.R

/**
 * The launcher-icon picker. The launcher icon is changed by swapping which
 * activity-alias is enabled — each alias carries its own icon, so flipping its
 * enabled state on the PackageManager makes the launcher show the new one.
 *
 * The chosen alias is enabled and all others are disabled.
 */
object AppIcons {
    /** One selectable icon. `alias` = alias class name (`com.welrovio.laundryroom.<alias>`);
     *  `preview` = drawable shown in the picker; `label` = its name in the picker. */
    data class Choice(val key: String, val alias: String, val label: String, val preview: Int)

    /**
     * Keys must be unique. choose disables every entry with a different key, and current returns
     * the first enabled entry in this order.
     */
    val ALL: List<Choice> = listOf(
        Choice("hissi", "IconHissi", "Raccoon", R.drawable.icon_prev_hissi),
        Choice("lift", "IconLift", "Little lift", R.drawable.icon_prev_lift),
        Choice("raccoon", "IconRaccoon", "In the lift", R.drawable.icon_prev_raccoon),
        Choice("h", "IconH", "Letter h", R.drawable.icon_prev_h),
        Choice("classic", "IconClassic", "Washing machine", R.drawable.icon_prev_classic),
    )

    /**
     * Must match a key in ALL, or no alias in its manifest state counts as on.
     */
    private const val DEFAULT = "hissi"

    /**
     * The alias class always uses the fixed prefix. Only the package half comes from the context.
     */
    private fun component(context: Context, c: Choice) =
        ComponentName(context.packageName, "${"com.welrovio.laundryroom"}.${c.alias}")

    private fun isOn(context: Context, c: Choice): Boolean =
        when (context.packageManager.getComponentEnabledSetting(component(context, c))) {
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> c.key == DEFAULT   // manifest state: only the default alias is on
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
            else -> false
        }

    /** The key of the icon currently in use (defaults to "hissi"). */
    fun current(context: Context): String =
        runCatching { ALL.firstOrNull { isOn(context, it) }?.key }.getOrNull() ?: DEFAULT

    /** Switch the in-use icon. Enables [key]'s alias, then disables all others.
     *  Enabling FIRST guarantees a launcher icon even if a later disable throws.
     *  Returns true on success. */
    fun choose(context: Context, key: String): Boolean {
        // An unknown key returns false and leaves every alias untouched.
        val pick = ALL.firstOrNull { it.key == key } ?: return false
        val pm = context.packageManager
        // Any exception yields false, but aliases already switched before it stay switched.
        return runCatching {
            // DONT_KILL_APP keeps the running process alive while components change.
            pm.setComponentEnabledSetting(component(context, pick),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
            ALL.forEach { o ->
                if (o.key != key) pm.setComponentEnabledSetting(component(context, o),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            }
        }.isSuccess
    }
}
