/*
 * Build staging, not app code: each screen here stands in, with its title only, for a screen whose
 * files are not yet in the build (README, "Left out of the build"). The issue that joins a screen
 * deletes its stand-in here, and the folder goes with the last one.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welrovio.laundryroom.store.AppStore

// The floor's pages that FloorDetail (ui/FloorScreen.2.kt) routes to.
@Composable
fun BoardScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Posts")

@Composable
fun EventsScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Events")

@Composable
fun CleaningScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Cleaning team")

@Composable
fun HacksScreen(store: AppStore, initial: HackFilter, onBack: () -> Unit, backLabel: String) = Staged("Life hacks")

@Composable
fun SafetyScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Safety")

@Composable
fun IncidentsScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Incidents")

@Composable
fun RentScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Rent")

@Composable
fun ContactScreen(store: AppStore, onBack: () -> Unit, backLabel: String) = Staged("Contact")

@Composable
fun HousingMessagesScreen(store: AppStore, onBack: () -> Unit) = Staged("Messages")

@Composable
fun HousingInvoicesScreen(store: AppStore, onBack: () -> Unit) = Staged("Invoices")

@Composable
fun HousingFacilitiesScreen(store: AppStore, onBack: () -> Unit) = Staged("Facilities")

/** The laundry tips sheet a machine's Tips button opens (ui/TipsSheet.kt, with the hacks): its title only. */
@Composable
fun TipsSheet(machine: Machine, set: TipSet, onDismiss: () -> Unit) =
    AlertDialog(onDismiss, confirmButton = {}, title = { SectionTitle(set.title) })

/** A ready facility's own page (FacilityDetail, ui/FloorScreen.6.kt): its hours card and equipment come with the housing issue. */
@Composable
fun FacilityPageScreen(store: AppStore, facility: Facility, onBack: () -> Unit) = Staged(facility.name)

/** The fault report button of the Facilities tab (ui/SafetyRas.kt, safety issue) draws nothing until it comes. */
@Composable
fun FaultReportButton(store: AppStore, fr: FaultReport) {}

/** The admins' moderation page (ui/Moderation.kt), which needs the board's posts: its title only. */
@Composable
fun AdminModerationScreen(store: AppStore, onBack: () -> Unit) = Staged("Moderation")

@Composable
private fun Staged(title: String) =
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ScreenTitle(title) }
