package com.welrovio.laundryroom

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.store.AppConfig
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.stub.StubServer
import org.junit.After
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity's screen against a stub server of its own, with what a user does on it. */
abstract class ScreenTest {
    protected val server = StubServer().start().apply { settings.title = "Hall B laundry" }

    init {
        // A worker of the last test may have made the store again after it ended. The store is made
        // for this test's application at once, as LaundryApp does, so that a worker's late call
        // finds it and makes none for the last one's.
        forgetSingletons()
        AppStore.get(RuntimeEnvironment.getApplication())
        startWorkManager(RuntimeEnvironment.getApplication())
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    protected val store get() = AppStore.get(compose.activity)

    @After
    fun tearDown() {
        server.stop()
        forgetSingletons()
    }

    /**
     * Waits for [check], letting the screen's clock run meanwhile. Advancing the clock runs the main looper
     * only while a frame is due, so the looper runs too: what the store posted to it after a request.
     */
    protected fun waitTill(check: () -> Boolean) = compose.waitUntil(10_000) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
        check()
    }

    /** Waits for [text] on screen. */
    protected fun waitFor(text: String) = waitTill { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [check] holds and the store is free: its action, refresh and reload have ended. */
    protected fun until(check: () -> Boolean) = waitTill { check() && !store.isBusy }

    /** Waits for the store to be free. */
    protected fun idle() = until { true }

    /** Whether the store takes a tap now: it drops an action while another runs, unless that one waits for the password. */
    private fun ready() = !store.isBusy || store.reauthPrompt != null

    /** Points the Join screen at the stub server the way a user does, and waits for the room's title. */
    protected fun findRoom() {
        waitFor(AppConfig.DEFAULT_SERVER)
        compose.onNodeWithText(AppConfig.DEFAULT_SERVER).performTextReplacement(server.url)
        waitFor("Hall B laundry")
    }

    /**
     * Taps [text] once it shows and the store takes it. A node that has a click action is clicked through it: a
     * touch's down and up are apart in time, and a page that lays out what it just loaded in between moves the
     * node from under it, which loses the tap.
     */
    protected fun tap(text: String) {
        waitTill { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() && ready() }
        val node = compose.onNodeWithText(text).performScrollTo()
        if (SemanticsActions.OnClick in node.fetchSemanticsNode().config) node.performSemanticsAction(SemanticsActions.OnClick) else node.performClick()
    }

    protected fun type(field: String, text: String) = compose.onNode(hasText(field) and hasSetTextAction()).performTextInput(text)

    /** Logs in with a password and closes the first-run reminder sheet: the Floor tab shows. */
    protected fun logIn(name: String, password: String) {
        findRoom()
        type("Your name", name)
        type("Password", password)
        tap("Log in with password")
        waitFor("Reminders")
        tap("Done")
    }

    /** Taps a dialog's button once the dialog shows it and the store takes it. */
    protected fun confirm(label: String) {
        val button = hasText(label) and hasAnyAncestor(isDialog())
        waitTill { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() && ready() }
        compose.onNode(button).performClick()
    }
}
