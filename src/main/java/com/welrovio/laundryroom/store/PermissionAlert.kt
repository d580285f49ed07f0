/*
 * Each missing permission carries a title and message that tell the user to allow it in Settings.
 */
package com.welrovio.laundryroom.store

enum class PermissionAlert(val title: String, val message: String) {
    Notifications(
        "Notifications are off",
        "Allow notifications for Laundry in Settings to get reminders."
    ),
    Calendar(
        "No access to Calendar",
        "Allow Calendar access for Laundry in Settings to add your bookings."
    ),
}
