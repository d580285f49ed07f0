package com.welrovio.laundryroom

import androidx.compose.ui.test.onNodeWithText
import com.welrovio.laundryroom.stub.Room
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

/** The floor home's members card and birthday banners, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MembersCardTest : ScreenTest() {
    /** Ada logs in on the day of Bo's birthday, whose banner shows on the Floor tab; Bo's account. */
    private fun bosBirthday(): User {
        server.room.addUser("Ada", "secret1", "0912", null)
        val bo = server.room.addUser("Bo", "secret2", "0913", null)
        bo.birthday = LocalDate.now(ZoneId.of(server.settings.timeZone)).format(Room.MONTH_DAY)
        logIn("Ada", "secret1")
        waitFor("🎂 Today is Bo's birthday!")
        return bo
    }

    @Test
    fun aNeighboursBirthdayShowsOnTheFloorTabAndTakesAWish() {
        val bo = bosBirthday()
        compose.onNodeWithText("2 people on the floor · 2 new this week").assertExists()

        tap("Have a great day! 🎂")
        tap("Send wish")
        waitFor("Wish sent to Bo.")
        val note = server.room.notes.single { it.uid == bo.uid }
        assertEquals("Ada wishes you a happy birthday" to "Have a great day! 🎂", note.title to note.body)
    }

    @Test
    fun aWishIsRefusedWhenTheBirthdayIsNotToday() {
        val bo = bosBirthday()
        bo.birthday = null
        tap("Send wish")
        waitFor("It isn't Bo's birthday today.")
        assertTrue(server.room.notes.none { it.uid == bo.uid })
    }
}
