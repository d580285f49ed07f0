package com.welrovio.laundryroom.store

/** A page of the You tab. */
enum class YouPage { Home, Profile, Updates, Bookings, Notifications, Language, Appearance, Account, Admin, Feedback, About, Privacy }
