package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.store.AppStore

// The action taken by the user to cancel an event.
class EventDialogCancelAction(
    private val store: AppStore,
    private val event: FloorEvent
)
{
    /**
     * Suspending, so a click handler has to launch it in a coroutine.
     */
    suspend operator fun invoke()
    {
        store.cancelEvent(event.id);
    }
}
