package com.welrovio.laundryroom.ui

/**
 * Adding a value breaks every exhaustive when over this enum.
 */
enum class Arrangement2 { Single, SideBySide, TopBottom }
