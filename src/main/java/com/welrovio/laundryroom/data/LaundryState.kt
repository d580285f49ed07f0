package com.welrovio.laundryroom.data

// ─── the whole state payload ──────────────────────────────────────────────────

data class LaundryState(
    val me: Me,
    val now: String,
    val title: String,
    val rules: Rules,
    val machines: List<Machine>,
    val days: List<Day>,
    val day: String,                // key of the day shown
    val board: Board,
    val bookings: List<Booking>,
    val limit: Limit,               // used / max upcoming
    val inbox: List<InboxItem>,
    val announcement: String?,      // null when absent or empty
    val admin: AdminInfo?,          // null when absent
    val nowTs: Double?,
    val timeZone: String?,
    val maxTimer: Int?,             // null ⇒ no server timers
    val version: String? = null,
    val whatsNew: WhatsNew? = null,    // null ⇒ absent
    val settings: ClientSettings? = null, // null ⇒ absent
    val room: RoomInfo? = null,
    // Informative capsules pinned to this room. Empty when none.
    val capsules: List<InfoCapsule> = emptyList(),
    // Asking Board entries. Empty when none.
    val asks: List<Ask> = emptyList(),
    // Present only for the demo account. null otherwise.
    val demo: DemoInfo? = null,
    // Present only for Observers (read-only guests) — with the names flag. null
    // for everyone else.
    val observer: ObserverInfo? = null,
    // The room's operator contact and short terms excerpt — null when blank or unset.
    val contact: String? = null,
    val terms: String? = null,
    // The active announcement's tag — null when blank or unset.
    val announcementTag: String? = null,
    val androidPush: Boolean = false,
    // The room's message board on/off + whether it is anonymous.
    val messageBoardOn: Boolean = false,
    val messageBoardAnon: Boolean = false,
    // The admin's pinned announcements.
    val announcements: List<Announcement> = emptyList(),
    val surroundingOn: Boolean = false,
    val stored: StoredIn? = null,
    // The seasonal theme — null when absent.
    val theme: SeasonTheme? = null,
    // Owner-chosen name for this floor — drives the "Home" board tab label.
    // null ⇒ the tab falls back to "Floor".
    val floorTitle: String? = null,
    // Every facility this user may reach.
    val facilities: List<Facility> = emptyList(),
    val events: EventsPeek? = null,
    val hacks: HacksPeek? = null,
    val cleaning: CleaningPeek? = null,
    // My notification subscriptions.
    val notifyPrefs: List<NotifyPref> = emptyList(),
    val visibility: VisibilityInfo? = null,
    val profiles: ProfilesPeek? = null,
    // The feedback button. false when off.
    val feedbackOn: Boolean = false,
    // The user's saved Home arrangement.
    val home: HomeLayout? = null,
    // null ⇒ the safety card doesn't render.
    val safety: SafetyPeek? = null,
    val updates: UpdatesPeek? = null,
    // Machine fault reporting: not present means the viewer cannot file reports.
    val faultReport: FaultReport? = null,
    val appearance: Appearance? = null,
    // Housing staff's scope; null for everyone else.
    val staff: StaffInfo? = null,
    val incidents: IncidentsPeek? = null,
    val housingNotices: List<HousingNotice> = emptyList(),
    // The floor being viewed and the floors to switch to; null when absent.
    val floor: ViewedFloor? = null,
    // The resident's open and overdue invoices; null when the room has no rent.
    val invoices: InvoiceCounts? = null,
    // Messages to the Housing Office; null when absent.
    val housingContact: HousingContactCounts? = null,
    // When this state was read, on the phone's clock: the booking board's "updated X ago".
    val fetchedAt: Long = System.currentTimeMillis(),
) {
    /** The shell hides widening affordances unless the user has a real view choice. */
    val canWiden: Boolean get() = (visibility?.options?.size ?: 1) > 1

    /** Title for the Home board tab — the floor's own name, else "Floor". */
    val homeTitle: String get() = floorTitle?.trim()?.takeIf { it.isNotEmpty() } ?: "Floor"
    /** Falls back to the laundry facility so an empty list still has an entry. */
    val facilityList: List<Facility> get() = facilities.ifEmpty { listOf(Facility.LAUNDRY_FALLBACK) }
    /** True for the demo account. */
    val isDemo: Boolean get() = demo != null
    /** True for read-only guests. */
    val isObserver: Boolean get() = observer != null
    /** Observers may be shown without names. */
    val namesHidden: Boolean get() = observer != null && !observer.names
    /** Whether the server supplies a timer cap. */
    val serverTimers: Boolean get() = maxTimer != null
    /** Key of the first listed day, else `day`. */
    val todayKey: String get() = days.firstOrNull()?.key ?: day

    companion object {
        /**
         * Builds the state from a decoded JSON map. It returns null only when the machines check
         * below fails.
         */
        fun from(j: Map<String, Any?>): LaundryState? {
            // This is the only hard requirement: a payload whose "machines" is not a list yields
            // null, while an empty list passes. Every other key falls back to a default or null.
            if (j["machines"] !is List<*>) return null
            // Parsed first because limit falls back to rules.maxUpcoming.
            val rules = obj(j, "rules")?.let { Rules.from(it) } ?: Rules()
            val days = objects(j, "days").mapNotNull { Day.from(it) }
            // Parsed before the constructor call because board also takes this key. The chain ends
            // at "" when neither "day" nor any parsed day exists, so the board then has an empty
            // day key.
            val day = str(j, "day") ?: days.firstOrNull()?.key ?: ""
            // Parsed first because limit falls back to bookings.size. Bookings that fail to parse
            // count toward neither.
            val bookings = objects(j, "bookings").mapNotNull { Booking.from(it) }
            // Defaults used when keys are missing: me is Me("", true), now is "", and title is
            // "Laundry room". List fields drop entries whose from returns null.
            return LaundryState(
                me = obj(j, "me")?.let { Me.from(it) } ?: Me("", true),
                now = str(j, "now") ?: "",
                title = str(j, "title") ?: "Laundry room",
                rules = rules,
                machines = objects(j, "machines").mapNotNull { Machine.from(it) },
                days = days,
                day = day,
                board = obj(j, "board")?.let { Board.from(it, day) } ?: Board(day, "", emptyList()),
                bookings = bookings,
                limit = obj(j, "limit")?.let {
                    // The two fields fall back independently. With limit {"max": 5} and three
                    // parsed bookings this gives Limit(3, 5). With no limit object at all, it
                    // gives Limit(bookings.size, rules.maxUpcoming).
                    Limit(int(it, "used") ?: bookings.size, int(it, "max") ?: rules.maxUpcoming)
                } ?: Limit(bookings.size, rules.maxUpcoming),
                inbox = objects(j, "inbox").mapNotNull { InboxItem.from(it) },
                announcement = str(j, "announcement")?.takeIf { it.isNotEmpty() },
                admin = obj(j, "admin")?.let {
                    // A present admin object with missing flags reads as not admin and not
                    // available, while rank and role stay null. A missing object leaves admin
                    // itself null.
                    AdminInfo(
                        isAdmin = bool(it, "isAdmin") ?: false,
                        available = bool(it, "available") ?: false,
                        rank = int(it, "rank"),
                        role = str(it, "role"),
                        canPreview = bool(it, "canPreview") ?: false,
                        canActAsResident = bool(it, "canActAsResident") ?: false,
                        actingAs = bool(it, "actingAs") ?: false,
                        previewAs = str(it, "previewAs"),
                    )
                },
                nowTs = double(j, "nowTs"),
                timeZone = str(j, "timeZone"),
                maxTimer = int(j, "maxTimer"),
                version = str(j, "version"),
                whatsNew = obj(j, "whatsNew")?.let(WhatsNew::from),
                settings = obj(j, "settings")?.let(ClientSettings::from),
                room = obj(j, "room")?.let(RoomInfo::from),
                capsules = objects(j, "capsules").mapNotNull(InfoCapsule::from),
                asks = objects(j, "asks").mapNotNull(Ask::from),
                demo = obj(j, "demo")?.let(DemoInfo::from),
                observer = obj(j, "observer")?.let { ObserverInfo(names = bool(it, "names") ?: false) },
                contact = str(j, "contact")?.takeIf { it.isNotBlank() },
                terms = str(j, "terms")?.takeIf { it.isNotBlank() },
                announcementTag = str(j, "announcementTag")?.takeIf { it.isNotBlank() },
                androidPush = obj(j, "android")?.let { bool(it, "push") } ?: false,
                messageBoardOn = obj(j, "messageBoard")?.let { bool(it, "on") } ?: false,
                messageBoardAnon = obj(j, "messageBoard")?.let { bool(it, "anon") } ?: false,
                // `announcements[]` is canonical. Fall back to the legacy single-
                // announcement fields only when the array is absent, so a present
                // array is authoritative even when it is empty.
                announcements = if (j["announcements"] is List<*>) {
                    // Entries for which Announcement.from returns null are dropped, so a list
                    // holding only such entries ends up empty and still bypasses the legacy
                    // fields.
                    objects(j, "announcements").mapNotNull(Announcement::from)
                } else {
                    // Legacy path: an empty announcement string gives no entry. A whitespace-only
                    // announcement still yields one, because the check here is isNotEmpty, while
                    // the tag check is isNotBlank.
                    str(j, "announcement")?.takeIf { it.isNotEmpty() }?.let {
                        // For {"announcement": "Dryer 2 out", "announcementTag": " "} this gives
                        // one Announcement with slot 0, text "Dryer 2 out" and tag null.
                        listOf(Announcement(id = 0, text = it, tag = str(j, "announcementTag")?.takeIf { t -> t.isNotBlank() }))
                    } ?: emptyList()
                },
                surroundingOn = obj(j, "surrounding")?.let { bool(it, "on") } ?: false,
                stored = obj(j, "stored")?.let(StoredIn::from),
                theme = obj(j, "theme")?.let(SeasonTheme::from),
                // Absent → null; a blank title falls back to "Floor" in homeTitle.
                floorTitle = obj(j, "floor")?.let { str(it, "title") },
                // An empty list is covered by the fallback in facilityList.
                facilities = objects(j, "facilities").mapNotNull(Facility::from),
                events = obj(j, "events")?.let(EventsPeek::from),
                hacks = obj(j, "hacks")?.let(HacksPeek::from),
                cleaning = obj(j, "cleaning")?.let(CleaningPeek::from),
                notifyPrefs = objects(j, "notifyPrefs").mapNotNull(NotifyPref::from),
                visibility = obj(j, "visibility")?.let(VisibilityInfo::from),
                profiles = obj(j, "profiles")?.let(ProfilesPeek::from),
                feedbackOn = bool(j, "feedback") ?: false,
                home = obj(j, "home")?.let(HomeLayout::from),
                safety = obj(j, "safety")?.let(SafetyPeek::from),
                updates = obj(j, "updates")?.let(UpdatesPeek::from),
                faultReport = obj(j, "faultReport")?.let(FaultReport::from),
                appearance = obj(j, "appearance")?.let(Appearance::from),
                staff = obj(j, "staff")?.let(StaffInfo::from),
                incidents = obj(j, "incidents")?.let(IncidentsPeek::from),
                housingNotices = objects(j, "housingNotices").mapNotNull(HousingNotice::from),
                floor = obj(j, "floor")?.let(ViewedFloor::from),
                invoices = obj(j, "invoices")?.let(InvoiceCounts::from),
                housingContact = obj(j, "housingContact")?.let(HousingContactCounts::from),
            )
        }
    }

}
