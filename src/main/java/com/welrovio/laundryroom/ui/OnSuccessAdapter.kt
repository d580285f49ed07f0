package com.welrovio.laundryroom.ui

import com.google.android.gms.tasks.OnSuccessListener

/** Adapter passing a Task's success result to a Kotlin function. */
internal class OnSuccessAdapter(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    /**
     * The Task result may be null and is passed through unchanged.
     */
    override fun onSuccess(result: Any?) { function(result) }
}
