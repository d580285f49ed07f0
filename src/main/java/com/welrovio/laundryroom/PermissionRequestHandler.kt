package com.welrovio.laundryroom

import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A one-slot array lets the pending request be replaced and completed from outside.
 */
internal class PermissionRequestHandler(
    private val waiting: Array<CompletableDeferred<Boolean>?>,
    private val launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : suspend (List<String>) -> Boolean {
    override suspend fun invoke(permissions: List<String>): Boolean {
        // An earlier request that is still waiting is answered as denied.
        waiting[0]?.complete(false)
        val deferred = CompletableDeferred<Boolean>()
        // Stored before launching, so an immediate answer finds it.
        waiting[0] = deferred
        launcher.launch(permissions.toTypedArray())
        // No answer within two minutes counts as denied.
        return withTimeoutOrNull(120_000) { deferred.await() } ?: false
    }
}
