/*
 * Books a slot by passing the choice's hour and cell numbers to the store.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun bookSlot(store: AppStore, choice: SlotChoice) { store.book(choice.hour.h, choice.cell.n) }
