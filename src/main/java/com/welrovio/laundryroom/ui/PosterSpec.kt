package com.welrovio.laundryroom.ui

/** ポスター画像の仕様。 */
data class PosterSpec(
    val kind: String, val id: Int, val title: String, val tag: String,
    val emoji: String?, val heading: String? = null,
    val lines: List<String> = emptyList(), val quote: String? = null,
    val colors: List<String> = listOf("#2457C5", "#3BA7A0"),
)
