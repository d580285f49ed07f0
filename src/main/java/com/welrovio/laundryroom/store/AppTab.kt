/*
 * Five top-level tabs of the app, declared Floor through Admin.
 */
package com.welrovio.laundryroom.store

enum class AppTab { Floor, Facilities, Surrounding, You, Admin }
