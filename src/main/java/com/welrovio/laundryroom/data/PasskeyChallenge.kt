package com.welrovio.laundryroom.data

/**
 * A passkey challenge: its id and the request kept as a JSON string.
 */
class PasskeyChallenge(val challengeId: String, val requestJson: String)
