package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// Updates the user's sign-up for an event from the event dialogs, passing false.
class EventDialogSetSignUpAction(
    private val store: AppStore,
    private val event: FloorEvent
)
{
    suspend operator fun invoke()
    {
        // Always passes false; EventsScreenSetSignUpAction passes true for the same call.
        store.signUp(event.id, false);
    }
}
