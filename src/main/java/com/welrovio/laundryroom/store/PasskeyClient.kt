package com.welrovio.laundryroom.store

/** The platform's passkey ceremony surface. [create]/[get] take the server's
 *  JSON options and return the authenticator's JSON response. Both may throw
 *  PasskeyException. */
interface PasskeyClient {
  @Throws(PasskeyException::class)
  suspend fun create(requestJson: String): String

  @Throws(PasskeyException::class)
  suspend fun get(requestJson: String): String
}
