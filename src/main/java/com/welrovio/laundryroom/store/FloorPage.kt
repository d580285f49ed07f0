package com.welrovio.laundryroom.store

import com.welrovio.laundryroom.data.HackFilter

/** A Floor sub-page. */
sealed interface FloorPage {
  /**
   * Only Hacks carries state. Data-class equality tells pages with different filters apart.
   */
  data class Hacks(val filter: HackFilter) : FloorPage
  object Posts : FloorPage
  object Members : FloorPage
  object Cleaning : FloorPage
  object Safety : FloorPage
  object Events : FloorPage
  object Incidents : FloorPage
  object Housing : FloorPage
  object Rent : FloorPage
  object Contact : FloorPage
}
