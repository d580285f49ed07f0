/*
 * Five fixed tones, Idle through Broken.
 */
package com.welrovio.laundryroom.data

enum class DoorTone { Idle, Busy, Mine, Reserved, Broken }
