/*
 * Draws one selectable chip per entry of list.kinds in a flow row, acting as a single-choice
 * filter over the shared kind state. Each entry supplies a value and a label. The chip shows the
 * label and is selected when kind holds that value. Clicking a chip writes its value into kind,
 * which changes the selected chip on the next composition.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welrovio.laundryroom.data.UpdatesList

internal class UpdatesKindsFlowContent internal constructor(
  val list: UpdatesList,
  val kind: MutableState<String>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
  override operator fun invoke(
    FlowRow: FlowRowScope,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer,
        "C*104@5725L12,104@5696L41:UpdatesScreen.kt#xntl5y")
    val dirty = changed
    // The skip happens before the trace starts, so traceEventEnd cannot run without a matching
    // start.
    if (dirty and 0x11 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(1152834923, dirty, -1,
          "com.welrovio.laundryroom.ui.UpdatesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (UpdatesScreen.kt:104)")
    }
    for (item in list.kinds) {
      val kv = item.component1()
      val kl = item.component2()
      // Entries that share a value are selected together, and if kind matches no entry, no chip is
      // selected.
      val sel = kind.value == kv
      // Remembered click handler, recreated when the kind state or value changes
      composer.startReplaceGroup(-1633490746)
      sourceInformation(composer, "CC(remember):UpdatesScreen.kt#9igjgp")
      val invalid = composer.changed(kind) or composer.changed(kv)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = {
          kind.value = kv
        }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      SafetyChip(kl, sel, onClick, composer, 0)
    }
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
