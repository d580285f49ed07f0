package com.welrovio.laundryroom.store

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.CleaningState
import com.welrovio.laundryroom.data.Passkeys
import com.welrovio.laundryroom.data.RolesOverview
import kotlinx.coroutines.CompletableDeferred

// Holds the app's state and exposes the actions the screens call.
class AppStore private constructor(app: Context) {

    /**
     * Null when Passkeys.supported is false, which skips the passkey path entirely.
     */
    private var passkeyClient: PasskeyClient? = Passkeys.takeIf { Passkeys.supported }?.let { PasskeyClient(app) }

    /**
     * Satisfies the reauth gate a sensitive request hit, so the caller can retry:
     * a passkey when the member has one and this device supports them, else by
     * asking for the password. Returns whether the reauth succeeded.
     */
    private suspend fun reauthenticate(client: ApiClient): Boolean {
        val passkeys = passkeyClient
        // The passkey path runs only when the member has registered passkeys. A null challenge, a
        // failed check or an error all fall through to the password prompt below.
        if (passkeysAvailable && passkeys != null && state?.me?.passkeys?.isNotEmpty() == true) {
            try {
                val challenge = io { client.reauthOptions() }
                if (challenge != null) {
                    val credential = passkeys.get(challenge.requestJson)
                    val result = io {
                        client.action(
                            "/api/reauth",
                            mapOf(
                                "challengeId" to challenge.challengeId,
                                "credential" to Passkeys.loginCredential(credential)
                            )
                        )
                    }
                    if (result.ok) return true
                    show(result.message ?: "That passkey didn't work.", true)
                }
            } catch (e: PasskeyException) {
                // A cancelled passkey sheet falls through to the password quietly.
                if (!e.cancelled) show(e.message ?: "The passkey didn't work.", true)
            } catch (e: ApiException) {
                show(e.message ?: "That didn't work.", true)
            }
        }

        // Only an explicit false stops here; an unknown member (null) still gets the password
        // prompt.
        if (state?.me?.hasPassword == false) {
            show("Add a passkey or set a password on the You page first.", true)
            return false
        }
        // Ask the UI for the password; completing the prompt with null cancels.
        val prompt = CompletableDeferred<String?>()
        // Any earlier prompt still waiting is completed with null first, so its caller returns
        // false instead of waiting forever; only the newest prompt is live.
        reauthPrompt?.complete(null)
        reauthPrompt = prompt
        val password = prompt.await()
        reauthPrompt = null
        // A cancelled or blank prompt fails without sending a request.
        if (password.isNullOrEmpty()) return false
        return try {
            val result = io { client.action("/api/reauth", mapOf("password" to password)) }
            if (!result.ok) show(result.message ?: "That didn't match. Try again.", true)
            result.ok
        } catch (e: ApiException) {
            show(e.message ?: "That didn't work.", true)
            false
        }
    }

    // Admin-only roles overview.
    var roles by mutableStateOf<RolesOverview?>(null)
        private set
    var rolesError by mutableStateOf<String?>(null)
        private set

    suspend fun loadRoles() {
        val api = api ?: return
        // Non-admins never send the request, and roles keeps its previous value.
        if (!isAdmin) return
        try {
            val json = io { api.getJson("/api/admin/roles") }
            roles = json?.let { RolesOverview.from(it) }
            rolesError = if (roles == null) "The server doesn't have roles yet." else null
        } catch (e: ApiException) {
            // Unauthorized calls leave() instead of recording an error.
            if (e.kind == ApiException.Kind.Unauthorized) leave() else rolesError = e.message
        }
    }

    suspend fun rolesAct(body: Map<String, Any?>): Boolean {
        val result = perform("/api/admin/roles", body)
        val ok = result?.ok == true
        // Reload whether or not the change went through.
        loadRoles()
        return ok
    }

    /**
     * Asks the server to reveal one protected value, giving the reason, then
     * reloads the message board if one is loaded.
     */
    suspend fun safetyReveal(kind: String, id: Int, why: String) {
        perform("/api/admin/safety-reveal", mapOf("kind" to kind, "id" to id, "why" to why))
        // The board is reloaded only if one is already loaded.
        if (messageBoard == null) return
        loadBoard()
    }

    // ---- Cleaning team ----
    var cleaning by mutableStateOf<CleaningState?>(null)
        private set
    var cleaningError by mutableStateOf<String?>(null)
        private set

    suspend fun loadCleaning() {
        val api = api ?: return
        try {
            val json = io { api.getJson("/api/cleaning") }
            cleaning = json?.let { CleaningState.from(it) }
            cleaningError = if (cleaning == null) "The server doesn't have the cleaning team yet." else null
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.Unauthorized) leave() else cleaningError = e.message
        }
    }

    companion object {
        @Volatile
        private var instance: AppStore? = null

        fun get(context: Context): AppStore =
            instance ?: synchronized(this) {
                instance ?: AppStore(context.applicationContext).also { instance = it }
            }

        /**
         * Returns the instance only if one was already created; never creates one.
         */
        fun peek(): AppStore? = instance
    }
}
