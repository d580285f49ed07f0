package com.welrovio.laundryroom.data

// Home page sub-tabs.
enum class HomeSub { Building, Floor }
