/*
 * Draws the target chips for a cleaning notice in a flow row: one chip per entry of notify.groups,
 * then a "Whole floor" chip. The target and groupId states are read to mark which chip is
 * selected, and the click handlers write to them. A group chip sets target to "group" and groupId
 * to its id. The floor chip sets only target and leaves groupId as it was.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.welrovio.laundryroom.data.CleaningNotify

internal class CleaningNoticeFlowContent internal constructor(
    val notify: CleaningNotify,
    val target: MutableState<String>,
    val groupId: MutableState<Int?>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
  override operator fun invoke(
    FlowRow: FlowRowScope,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer,
        "C159@10154L16,159@10113L57:UpdatesScreen.kt#xntl5y")
    val dirty = changed
    // The early return comes before traceEventStart, so traceEventEnd never runs without a
    // matching start.
    if (dirty and 0x11 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(-1439430537, dirty, -1,
          "com.welrovio.laundryroom.ui.CleaningNoticeCard.<anonymous>.<anonymous>.<anonymous> (UpdatesScreen.kt:158)")
    }
    composer.startReplaceGroup(-313276065)
    sourceInformation(composer, "*158@10068L28,158@10021L75")
    // With an empty groups list, only the floor chip is shown.
    for (group in notify.groups) {
      val gid = group.component1()
      val gn = group.component2()
      // For example, target "group" with groupId 3 selects only the chip whose id is 3, and target
      // "floor" selects no group chip.
      val sel = target.value == "group" && groupId.value == gid
      // Remembered click handler, recreated when the target, group or id changes
      composer.startReplaceGroup(-1746271574)
      sourceInformation(composer, "CC(remember):UpdatesScreen.kt#9igjgp")
      // The non-short-circuit or calls changed for all three inputs on every pass, which keeps
      // each input's stored comparison value current.
      val invalid = composer.changed(target) or composer.changed(groupId) or composer.changed(gid)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        remembered = {
          target.value = "group"
          groupId.value = gid
        }
        composer.updateRememberedValue(remembered)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = remembered as () -> Unit
      composer.endReplaceGroup()
      SafetyChip(gn, sel, onClick, composer, 0)
    }
    composer.endReplaceGroup()
    val wholeSel = target.value == "floor"
    composer.startReplaceGroup(5004770)
    sourceInformation(composer, "CC(remember):UpdatesScreen.kt#9igjgp")
    // This handler captures only target, so only target is compared.
    val invalid = composer.changed(target)
    var remembered = composer.rememberedValue()
    if (invalid || remembered === Composer.Empty) {
      remembered = {
        target.value = "floor"
      }
      composer.updateRememberedValue(remembered)
    }
    @Suppress("UNCHECKED_CAST")
    val onClick = remembered as () -> Unit
    composer.endReplaceGroup()
    SafetyChip("Whole floor", wholeSel, onClick, composer, 6)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
