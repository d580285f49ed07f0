package com.welrovio.laundryroom.ui

/** Steps of the person report/block flow. */
enum class PersonStep { Menu, ReportNote, ReportName, Block, AlsoBlock }
