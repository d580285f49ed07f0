/*
 * Each case names a sheet shown for one machine.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Machine

sealed interface MachineSheet {
    /**
     * takeover defaults to false unless set.
     */
    data class Start(val machine: Machine, val takeover: Boolean = false) : MachineSheet
    data class Timer(val machine: Machine) : MachineSheet
    data class Instruction(val machine: Machine) : MachineSheet
}
