package com.welrovio.laundryroom.data

import android.os.LocaleList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The interface language: the user's choice, the catalog fetched from the server, exact sentences and patterns. */
@RunWith(RobolectricTestRunner::class)
class I18nTest {

    @Test
    fun chosenLanguageTranslatesWithTheServersCatalog() {
        val app = RuntimeEnvironment.getApplication()
        I18n.init(app)
        I18n.setChoice(app, "sv")
        assertEquals("sv", I18n.choice(app))
        assertEquals("sv", I18n.lang)
        assertEquals("Wash", tr("Wash"))

        var asked = ""
        I18n.refreshFromServer {
            asked = it
            """{"version":"3","exact":{"Wash":"Tvätt"},"pats":[["{0#} min left","{0} min kvar"],["Book “{0}”","Boka “{0}”"],["Start {0}","Starta {0}"]]}"""
        }
        assertEquals("/i18n/sv.json", asked)
        assertEquals("3", I18n.version)
        assertEquals("Tvätt", tr("Wash"))
        assertEquals("  Tvätt\n", tr("  Wash\n"))
        assertEquals("12 min kvar", tr("12 min left"))
        assertEquals("some min left", tr("some min left"))
        assertEquals("Starta Tvätt", tr("Start Wash"))
        assertEquals("Boka “Wash”", tr("Book “Wash”"))

        // A body that is not a catalog keeps the one in use.
        I18n.refreshFromServer { "{\"pats\":[[\"only one\"]]}" }
        assertEquals("Tvätt", tr("Wash"))
        assertEquals("3", I18n.version)

        I18n.setChoice(app, "en")
        assertEquals("Wash", tr("Wash"))

        // A device language that isn't shipped is English, though its code starts like Finnish's.
        val device = LocaleList.getDefault()
        LocaleList.setDefault(LocaleList.forLanguageTags("fil-PH"))
        I18n.setChoice(app, "auto")
        assertEquals("en", I18n.lang)
        LocaleList.setDefault(device)
    }
}
