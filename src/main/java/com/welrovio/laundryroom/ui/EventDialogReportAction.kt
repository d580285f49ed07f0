package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.FloorEvent
import com.welrovio.laundryroom.data.ReportReason
import com.welrovio.laundryroom.store.AppStore

// The action taken by the user to submit a report from the event dialogs.
class EventDialogReportAction(
    private val store: AppStore,
    private val event: FloorEvent,
    private val reason: ReportReason,
    private val why: String
)
{
    suspend operator fun invoke()
    {
        // Reason and text are fixed at construction, so each submission needs a new action.
        store.reportEvent(event.id, reason, why);
    }
}
