package com.welrovio.laundryroom.ui
