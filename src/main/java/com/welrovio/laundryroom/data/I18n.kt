package com.welrovio.laundryroom.data

/** Translate a UI string (see [I18n]). */
fun tr(s: String): String = I18n.tr(s)
