package com.welrovio.laundryroom.store

data class ToastMessage(val id: Long, val msg: String, val warning: Boolean)
