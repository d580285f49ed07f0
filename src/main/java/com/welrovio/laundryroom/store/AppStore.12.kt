package com.welrovio.laundryroom.store

import android.content.Context
import android.os.Build
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.Passkeys

class AppStore private constructor(app: Context) {

    private var passkeyClient: PasskeyClient? = null

    /** The name a new passkey is saved under: the device model, or a generic label. */
    private val passkeyLabel: String
        get() = Build.MODEL?.trim()?.takeIf { it.isNotEmpty() } ?: "Android phone"

    /**
     * Sign in (or sign up, when [newAccount]) with a passkey. Returns null on success, an empty
     * string when the user cancelled the passkey prompt, and otherwise a message to show.
     */
    suspend fun signInWithPasskey(
        server: String,
        newAccount: Boolean,
        name: String,
        password: String,
        code: String,
        room: String = "",
    ): String? {
        val url = baseUrl(server) ?: return ApiException.badAddress().message
        // With no passkey client, this returns before any network request.
        val passkeys = passkeyClient ?: return "Passkeys aren't available right now. Use your password."
        val client = ApiClient(url, null)
        return try {
            val token = if (newAccount) {
                val challenge = io { client.passkeySignupOptions(name, code, password, room) }
                val response = passkeys.create(challenge.requestJson)
                io {
                    client.passkeySignup(
                        challenge.challengeId,
                        Passkeys.registrationCredential(response),
                        passkeyLabel,
                    )
                }
            } else {
                val challenge = io { client.passkeyLoginOptions() }
                val response = passkeys.get(challenge.requestJson)
                // The challenge id sends the signed response back against the challenge it
                // answers.
                io { client.passkeyLogin(challenge.challengeId, Passkeys.loginCredential(response)) }
            }
            completeSignIn(url, token)
            null
        } catch (e: ApiException) {
            e.message ?: "That didn't work. Try again."
        } catch (e: PasskeyException) {
            // An empty string tells the caller the user cancelled, so nothing should be shown; any
            // other passkey failure returns its message.
            if (e.cancelled) "" else e.message
        }
    }

    companion object {
        /**
         * Lets the unlocked read in get() and peek() see an instance published by another thread.
         */
        @Volatile
        private var instance: AppStore? = null

        /** The one shared store for this process, created on first use. */
        fun get(context: Context): AppStore = instance ?: synchronized(this) {
            // Checked again under the lock so two threads racing past the first check still create
            // only one store. The application context is kept because it lives as long as the
            // process.
            instance ?: AppStore(context.applicationContext).also { instance = it }
        }

        /** The store only if something already created it — never creates one. */
        fun peek(): AppStore? = instance
    }
}
