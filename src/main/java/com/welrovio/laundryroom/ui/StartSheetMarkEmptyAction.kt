package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore

/** The start sheet's "Mark empty" action. */
fun startSheetMarkEmptyAction(store: AppStore, machine: Machine): suspend () -> Unit = { store.markEmpty(machine) }
