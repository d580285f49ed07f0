/*
 * On dispose, clears FLAG_SECURE from the window when noShots is true; a null window or a false
 * noShots leaves the flags untouched.
 */
package com.welrovio.laundryroom.ui

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class BoardScreenDisposeEffect(
    private val noShots: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (noShots) window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
