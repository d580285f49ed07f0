package com.welrovio.laundryroom.store

/** Laundry's internal section: live machines or the booking calendar. */
enum class LaundrySection { Machines, Book }
