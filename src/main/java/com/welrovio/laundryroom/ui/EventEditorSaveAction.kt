package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

// The code to run when the user clicks save in the event editor.
class EventEditorSaveAction(
    private val store: AppStore,
    private val body: Map<String, Any?>,
    private val onDismiss: () -> Unit
)
{
    suspend operator fun invoke()
    {
        // Dismisses only on a successful save, so a failed save keeps the editor open.
        if(store.saveEvent(body))
            onDismiss();
    }
}
