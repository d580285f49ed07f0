package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// Signs the user up for an event from the events screen, passing true.
class EventsScreenSetSignUpAction(
    private val store: AppStore,
    private val event: FloorEvent
)
{
    suspend operator fun invoke()
    {
        // Passes true; the dialog counterpart passes false for the same id.
        store.signUp(event.id, true);
    }
}
