/*
 * Lets the store run passkey sign-in and passkey creation through CredentialManager, taking a
 * request JSON string and returning the response JSON string. Each call wraps the JSON in one
 * public-key request and suspends on the manager with the held Context. The result is then
 * narrowed to the public-key type. Every failure leaves as a PasskeyException with a message for
 * the user, and only cancellation sets cancelled = true.
 */
package com.welrovio.laundryroom

import android.content.Context
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.welrovio.laundryroom.store.PasskeyClient
import com.welrovio.laundryroom.store.PasskeyException

// Bridges Jetpack CredentialManager to the store's PasskeyClient, passing the request JSON
// through and returning the response JSON.
internal class CredentialManagerPasskeyClient(
    private val manager: CredentialManager,
    private val context: Context,
) : PasskeyClient {

    override suspend fun get(requestJson: String): String {
        try {
            val request = GetCredentialRequest(listOf(GetPublicKeyCredentialOption(requestJson)))
            val response = manager.getCredential(context, request)
            // The single option asks only for a passkey, but any other credential type that comes
            // back is still turned into an error instead of being returned.
            return when (val credential = response.credential) {
                is PublicKeyCredential -> credential.authenticationResponseJson
                else -> throw PasskeyException("That isn't a passkey. Use your password instead.")
            }
        } catch (e: GetCredentialCancellationException) {
            // Cancellation and missing-credential failures are caught before the general
            // GetCredentialException, so they get their own messages.
            throw PasskeyException("Cancelled.", cancelled = true)
        } catch (e: NoCredentialException) {
            throw PasskeyException(
                "There's no passkey for this laundry room on this phone. Log in with your name and password, then add one under You.",
            )
        } catch (e: GetCredentialException) {
            // Every other get failure takes its message from passkeyProblem.
            throw PasskeyException(passkeyProblem(e))
        }
    }

    override suspend fun create(requestJson: String): String {
        try {
            val request = CreatePublicKeyCredentialRequest(requestJson)
            val response = manager.createCredential(context, request)
            // Any response other than a public-key one counts as a failure to create.
            return when (response) {
                is CreatePublicKeyCredentialResponse -> response.registrationResponseJson
                else -> throw PasskeyException("This phone didn't create a passkey. Use a password instead.")
            }
        } catch (e: CreateCredentialCancellationException) {
            // Cancellation is caught before the general CreateCredentialException, so it is
            // flagged as cancelled.
            throw PasskeyException("Cancelled.", cancelled = true)
        } catch (e: CreateCredentialException) {
            throw PasskeyException(passkeyProblem(e))
        }
    }

}
