package com.welrovio.laundryroom.data

/** A housing notice shown to residents; the same notice staff see as [StaffHome.Sent]. */
data class HousingNotice(val id: Int, val title: String, val text: String, val by: String?, val at: String)
