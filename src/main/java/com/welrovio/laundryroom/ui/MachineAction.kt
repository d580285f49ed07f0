package com.welrovio.laundryroom.ui

/**
 * Top-level private, so this enum is visible only within this file.
 */
private enum class MachineAction {
    Start, Empty, ChangeTimer, Instruction, Moved, Person, Tips
}
