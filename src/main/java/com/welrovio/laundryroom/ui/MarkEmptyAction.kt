package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore

/** The "Mark empty" action for a machine. */
fun markEmptyAction(store: AppStore, machine: Machine): suspend () -> Unit = { store.markEmpty(machine) }
