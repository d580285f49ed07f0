package com.welrovio.laundryroom.store

/** Where the app stands at startup. */
enum class Phase { Launching, NeedsJoin, Ready }
