package com.welrovio.laundryroom.ui

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/** The local clock time of [ms] in the phone's 12- or 24-hour style, e.g. "14:05". */
fun clockTime(context: Context, ms: Long): String = DateFormat.getTimeFormat(context).format(Date(ms))
