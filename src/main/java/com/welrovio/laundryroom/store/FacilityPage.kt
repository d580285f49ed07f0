package com.welrovio.laundryroom.store

import com.welrovio.laundryroom.data.Facility

/** A facility's page: Laundry, a Hacks list, a ready facility's own Page, or any other facility. */
sealed interface FacilityPage {
  /**
   * Laundry takes no arguments, so a single object stands for it.
   */
  object Laundry : FacilityPage
  data class Hacks(val id: String) : FacilityPage
  data class Other(val facility: Facility) : FacilityPage
  data class Page(val facility: Facility) : FacilityPage
}
