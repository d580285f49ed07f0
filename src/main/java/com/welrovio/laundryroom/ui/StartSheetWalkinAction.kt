package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Machine
import com.welrovio.laundryroom.store.AppStore

/** The start sheet's walk-in request action. */
fun startSheetWalkinAction(store: AppStore, machine: Machine): suspend () -> Unit = { store.requestWalkin(machine) }
