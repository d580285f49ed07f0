package com.welrovio.laundryroom.ui

/** What a tap on a machine card asks for. */
enum class MachineAction {
    Start, Empty, ChangeTimer, Instruction, Moved, Person, Tips
}
