/*
 * Plain JUnit tests with no Android runtime for the JSON parser and its accessors,
 * LaundryState.from, server address handling, the session cookie and ApiClient's error kinds. Each
 * test feeds literal input and asserts the exact result. They fix that parsing and the accessors
 * answer null (or an empty list) for broken or mistyped input rather than throwing. The network
 * errors are the only case met as ApiException.
 */
package com.welrovio.laundryroom.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The data rules the app rests on: JSON, the state payload, server addresses and the session cookie. */
class DataRulesTest {

    @Test
    fun jsonReadsNestedValuesAndRefusesBrokenText() {
        // A raw string, so the backslash sequences are JSON escapes for the parser to decode;
        // trailing whitespace after the object is accepted.
        val j = Json.parseObject("""{"a":[1,2.5,-3e2],"s":"x\"\\\n\u00e9","o":{"t":true,"n":null}} """)!!
        // Numbers are compared as doubles, whatever Number type the parser gives.
        assertEquals(listOf(1.0, 2.5, -300.0), (j["a"] as List<*>).map { (it as Number).toDouble() })
        assertEquals("x\"\\\né", str(j, "s"))
        assertEquals(true, j.obj("o").bool("t"))
        assertTrue(obj(j, "o")!!.containsKey("n"))
        // Empty text, an unclosed object, a missing value, a trailing comma, text after the value,
        // a cut-off literal and an unclosed string; the input doubles as the assertion's message.
        for (bad in listOf("", "{", "{\"a\":}", "[1,]", "{\"a\":1} x", "tru", "\"open")) {
            assertNull(bad, Json.parseObject(bad))
        }
        // parseObject takes only an object at the top; parse takes any value.
        assertNull(Json.parseObject("[1,2]"))
        assertEquals(listOf(1.0, "b"), (Json.parse("[1,\"b\"]") as List<*>).map { if (it is Number) it.toDouble() else it })
    }

    @Test
    fun accessorsGiveNullForMissingKeysAndOtherTypes() {
        val j = Json.parseObject("""{"n":7,"d":1.5,"s":"7","b":false,"l":[{"k":1},2,"x"]}""")!!
        assertEquals(7, int(j, "n"))
        assertEquals(7, j.int("n"))
        assertEquals(1.5, double(j, "d")!!, 0.0)
        // No coercion: the string "7" is not read as an int.
        assertNull(int(j, "s"))
        assertNull(str(j, "n"))
        assertEquals(false, bool(j, "b"))
        assertNull(j.bool("missing"))
        assertNull(obj(j, "l"))
        // objects keeps only the object elements: a list of three gives one.
        assertEquals(1, objects(j, "l").size)
        // A value that is not a list gives an empty list, not null.
        assertTrue(objects(j, "n").isEmpty())
        assertNull(str(null, "s"))
    }

    @Test
    fun stringifyWritesWhatParseReadsBack() {
        val value = mapOf("name" to "a \"b\"\n\tc", "n" to 3, "d" to 2.5, "ok" to true, "none" to null, "list" to listOf(1, "x"))
        val text = Json.stringify(value)
        // An Int is written without a decimal point and null as a literal.
        assertTrue(text, text.contains("\"n\":3") && text.contains("\"d\":2.5") && text.contains("\"none\":null"))
        val back = Json.parseObject(text)!!
        assertEquals("a \"b\"\n\tc", str(back, "name"))
        assertEquals(3, int(back, "n"))
        assertEquals(true, bool(back, "ok"))
        assertEquals(2, (back["list"] as List<*>).size)
    }

    @Test
    fun laundryStateNeedsMachinesAndFillsTheRestWithDefaults() {
        // Missing machines, or machines that are not an array, give no state at all.
        assertNull(LaundryState.from(Json.parseObject("""{"title":"x"}""")!!))
        assertNull(LaundryState.from(Json.parseObject("""{"machines":{}}""")!!))

        val bare = LaundryState.from(Json.parseObject("""{"machines":[]}""")!!)!!
        assertEquals("Laundry room", bare.title)
        assertEquals("Floor", bare.homeTitle)
        assertTrue(bare.machines.isEmpty())
        assertFalse(bare.isDemo || bare.isObserver || bare.serverTimers)
        // With no facilities given, the list falls back to the laundry entry alone.
        assertEquals(listOf(Facility.LAUNDRY_FALLBACK), bare.facilityList)

        val s = LaundryState.from(Json.parseObject("""{
            "title":"Room 4","machines":[{"n":7,"kind":"dryer"},{"name":"no number"}],
            "limit":{"max":5},"maxTimer":90,"nowTs":1700000000.5,"floor":{"title":"  "},
            "announcement":"Dryer 2 out","announcementTag":" ","observer":{"names":false}}""")!!)!!
        assertEquals("Room 4", s.title)
        // The machine without an n is dropped, leaving only number 7.
        assertEquals(listOf(7), s.machines.map { it.n })
        assertEquals("Machine 7", s.machines[0].name)
        assertEquals("Machine 7: free.", MachineLinks.status(s.machines[0]))
        assertEquals(5, s.limit.max)
        assertEquals(0, s.limit.used)
        assertEquals(90, s.maxTimer)
        assertEquals(1700000000.5, s.nowTs!!, 0.0)
        // An observer object makes the state an observer's, and names set to false hides names.
        assertTrue(s.serverTimers && s.isObserver && s.namesHidden)
        // A blank floor title falls back to "Floor".
        assertEquals("Floor", s.homeTitle)
        assertEquals(listOf("Dryer 2 out"), s.announcements.map { it.text })
        // A blank tag becomes null.
        assertNull(s.announcements[0].tag)

        // A present announcements array is authoritative, even when empty.
        val withList = LaundryState.from(Json.parseObject("""{"machines":[],"announcement":"old","announcements":[]}""")!!)!!
        assertTrue(withList.announcements.isEmpty())
    }

    @Test
    fun serverAddressIsReducedToSchemeHostAndPort() {
        // Surrounding whitespace and the path are cut, and a bare host gets https.
        assertEquals("https://laundry.example.org", ApiClient.normalizedBaseUrl("  laundry.example.org/some/path "))
        // The scheme is lowercased, the trailing slash dropped and the port kept.
        assertEquals("http://127.0.0.1:8080", ApiClient.normalizedBaseUrl("HTTP://127.0.0.1:8080/"))
        assertNull(ApiClient.normalizedBaseUrl("   "))
        // Host and port with no scheme are refused, unlike a bare host.
        assertNull(ApiClient.normalizedBaseUrl("localhost:8080"))
        assertNull(ApiClient.normalizedBaseUrl("ftp://files.example.org"))
        // An underscore in the host is refused.
        assertNull(ApiClient.normalizedBaseUrl("https://bad_host.example.org"))
    }

    @Test
    fun legacyServerIsReplacedByTheDefault() {
        // The legacy address is matched with case, whitespace and trailing slash ignored, and
        // replaced by the default.
        assertEquals("https://new.example", Servers.current(" HTTPS://legacy-worker.example/ ", "https://new.example"))
        assertEquals("https://mine.example", Servers.current("https://mine.example", "https://new.example"))
        // When the default is the legacy address itself, that address is kept.
        assertEquals("https://legacy-worker.example", Servers.current("https://legacy-worker.example", "https://legacy-worker.example/"))
    }

    @Test
    fun sessionTokenComesFromTheFirstNonEmptyCookie() {
        // The empty token of the first header is skipped; the second header's token is found even
        // though it is not its first pair.
        assertEquals("abc", ApiClient.tokenIn(listOf("laundry_token=; Max-Age=0", "other=1; laundry_token=abc; Path=/")))
        assertNull(ApiClient.tokenIn(listOf("laundry_token=; Path=/", "session=zzz")))
        // A token like "demo.123" counts as a demo token, and no token never does.
        assertTrue(ApiClient.isDemoToken("demo.123"))
        assertFalse(ApiClient.isDemoToken(null))
    }

    @Test
    fun unreachableServerIsReportedOfflineAndBadAddressAsSuch() {
        try {
            // Nothing listens on port 1 of the loopback address here, so the request fails to
            // connect; the timeout caps the wait at two seconds.
            ApiClient("http://127.0.0.1:1", null, timeoutMs = 2000).state(null)
            fail("no error")
        } catch (e: ApiException) {
            assertEquals(ApiException.Kind.Offline, e.kind)
        }
        try {
            // A base address without a scheme is reported as a bad address.
            ApiClient("no scheme", null).config()
            fail("no error")
        } catch (e: ApiException) {
            assertEquals(ApiException.Kind.BadAddress, e.kind)
        }
    }
}
