/*
 * Holds one picked board hour and cell, with its summary text.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Board

internal data class SlotChoice(val hour: Board.Hour, val cell: Board.Cell, val summary: String)
