/*
 * Defines three plain enum constants, Usual, Week and Info, with no extra data.
 */
package com.welrovio.laundryroom.ui

internal enum class HoursEdit { Usual, Week, Info }
