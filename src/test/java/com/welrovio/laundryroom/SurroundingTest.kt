/*
 * Checks the Surrounding tab of MainActivity against the stub server, first for a logged-in
 * resident and then for an observer. init adds the user and two disruptions dated around today,
 * one still in force and one that ended two days ago. Each test switches the stub's surroundings
 * on itself and checks both what shows and what the store holds.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welrovio.laundryroom.stub.Disruption
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The surroundings, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SurroundingTest : ScreenTest() {
    init {
        server.room.addUser("Ada", "secret1", "0912", null)
        // Dates are taken in the stub's own zone, so the notice windows are judged on the server's
        // calendar day.
        val today = LocalDate.now(server.room.zone)
        server.room.surroundings.notices += Disruption("d1", "Road works on Flogstavägen", "Line 5 stops at Ekonomikum.", today.minusDays(1), today.plusDays(2), true)
        // Ended two days ago, so it must not show.
        server.room.surroundings.notices += Disruption("d2", "Old works", "Over.", today.minusDays(9), today.minusDays(2), false)
    }

    @Test
    fun theSurroundingTabShowsDeparturesNoticesAndBikes() {
        server.room.surroundings.on = true
        logIn("Ada", "secret1")
        // The label can match more than one node; the first one is tapped.
        compose.onAllNodesWithText("Surrounding").onFirst().performClick()
        waitFor("Flogsta")
        waitFor("Stenhagen")
        waitFor("Centralstationen")
        // The notice and the bike station sit further down one scrollable list, so each is
        // scrolled to before it counts as shown.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Road works on Flogstavägen"))
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Flogsta centrum"))
        compose.onNodeWithText("Old works").assertDoesNotExist()
        // What the server worked out for the stop: departures of both lines on its clock, the notice in force.
        val deps = store.surrounding!!.transit!!.stops.single().deps
        assertEquals(setOf("5", "12"), deps.map { it.line }.toSet())
        assertEquals(listOf("d1"), store.surrounding!!.alerts!!.list.map { it.id })
    }

    @Test
    fun anObserverSeesTheSurroundingTooButNotWhileItIsOff() {
        findRoom()
        // Entering as an observer needs no account; the tab is absent while the stub keeps
        // surroundings off.
        tap("Just looking")
        waitFor("Facilities")
        compose.onNodeWithText("Surrounding").assertDoesNotExist()

        server.room.surroundings.on = true
        // Refreshes in the store's scope, so the switched-on setting reaches the screen without
        // logging in again.
        store.launch { store.refresh() }
        waitFor("Surrounding")
        compose.onAllNodesWithText("Surrounding").onFirst().performClick()
        waitFor("Stenhagen")
        // The stub's bike data has one operator with one station.
        assertEquals(1, store.surrounding!!.bikes!!.operators.single().stations.size)
    }
}
