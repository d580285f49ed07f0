package com.welrovio.laundryroom.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.text.format.DateFormat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.welrovio.laundryroom.MainActivity
import com.welrovio.laundryroom.R
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.data.MachineKind
import com.welrovio.laundryroom.data.tr
import com.welrovio.laundryroom.store.Prefs

/** Posts and clears the app's notifications: laundry timers, bookings,
 *  roommate messages and emergency alerts. */
object Notifier {
    /**
     * A notification is identified by its tag and id together, so the same id can be reused under
     * each tag. active() and the cancel calls match on these strings. Renaming one leaves cards
     * already posted under the old string out of their reach.
     */
    const val TAG_LIVE = "live"
    const val TAG_DONE = "done"
    const val TAG_OTHERS = "others"
    const val TAG_BOOKING = "booking"
    // Roommate messages and announcements.
    const val TAG_INBOX = "inbox"
    const val TAG_ANSWER = "answer"
    const val TAG_BOOKING_ALARM = "bookingAlarm"  // a booking starting
    const val TAG_EMERGENCY = "emergency"          // safety alerts from your RA

    // Clock-alarm style for reminders the person must not miss: their
    // own laundry is done, or a booked slot is about to start.
    private const val CH_ALARM = "alarm.v1"
    // Urgent alerts and emergency broadcasts: alarm-style and allowed
    // to break through Do Not Disturb.
    const val CH_EMERGENCY = "emergency.v1"

    private const val CH_LIVE = "live"
    private const val CH_MESSAGES = "messages"
    private const val CH_ANNOUNCEMENTS = "announcements"
    private const val CH_REMINDERS = "reminders"
    // Accent colour of the ordinary notifications.
    private val BLUE = 0xFF2457C5.toInt()
    // The washing-machine mascot on every notification.
    private fun mascot(context: Context, done: Boolean): Bitmap? = try {
        // When the first lookup yields null, the bundled drawable is decoded instead. Any
        // exception gives no large icon rather than failing the post.
        Arts.bitmap(context, if (done) "washer-done" else "washer-washing", 256)
            ?: BitmapFactory.decodeResource(
                context.resources,
                if (done) R.drawable.washer_done else R.drawable.washer_washing
            )
    } catch (e: Exception) { null }

    private fun manager(context: Context) =
        context.getSystemService(NotificationManager::class.java)

    /** Creates the notification channels. */
    fun ensureChannels(context: Context) {
        // Creating a channel that already exists only refreshes its name and description. Sound,
        // vibration, lockscreen visibility and Do Not Disturb settings keep the values from the
        // first creation, so changing them needs a new channel id.
        val mgr = manager(context)

        mgr.createNotificationChannel(
            NotificationChannel(
                CH_MESSAGES,
                tr("Messages from roommates"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = tr(
                    "Someone reminds you to pick up your laundry, moves it, or takes over your machine."
                )
            }
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_ANNOUNCEMENTS,
                tr("Announcements"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = tr("News from whoever looks after the laundry room.") }
        )
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_REMINDERS,
                tr("Reminders"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = tr("Before your bookings, and when your laundry is done.")
            }
        )
        // The one that actually rings: alarm audio and vibration. For
        // laundry done and slots about to start.
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_ALARM,
                tr("Alarms"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = tr(
                    "Rings like a clock alarm when your laundry is done or a booking starts."
                )
                // The default alarm tone can be null on a device with none set, and the
                // notification sound stands in then. USAGE_ALARM plays it on the alarm stream.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
                // Wait 0 ms, then three 600 ms pulses with 400 ms gaps: 2,800 ms per cycle.
                vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        // Urgent alerts and emergency broadcasts. Alarm-style like the
        // machine ring, and allowed to break through Do Not Disturb:
        // fire, water, a power cut.
        mgr.createNotificationChannel(
            NotificationChannel(
                CH_EMERGENCY,
                tr("Emergency alerts"),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = tr(
                    "Urgent alerts and emergency broadcasts from your RA: fire, water, power cuts. They ring like an alarm. Turn on Override Do Not Disturb so they get through."
                )
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                enableVibration(true)
                // Three 800 ms pulses with 300 ms gaps: 3,000 ms per cycle.
                vibrationPattern = longArrayOf(0, 800, 300, 800, 300, 800)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Whether this takes effect is up to the system. emergencyReady reads canBypassDnd
                // back to learn the real state, and the description asks the user to switch it on.
                setBypassDnd(true)
            }
        )

        mgr.createNotificationChannel(
            NotificationChannel(
                CH_LIVE,
                tr("Laundry in progress"),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = tr("A live countdown while your laundry runs. Silent.")
                // A null sound at default importance keeps this channel silent. The Quiet done
                // card relies on that by reusing this channel.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    private fun post(context: Context, tag: String, id: Int, notification: Notification): Boolean {
        // A post to a channel the user has switched off still returns true. Only the app-wide
        // switch is checked here.
        if (!canNotify(context)) return false
        return try {
            manager(context).notify(tag, id, notification)
            true
        } catch (e: SecurityException) {
            false // permission revoked between the check and the post
        }
    }

    // Opens the room with the right screen on top, for a message.
    // FLAG_UPDATE_CURRENT re-aims the intent to the newest message, so
    // the code must be part of the identity that PendingIntent matches
    // on, or a new message would open the same screen as the old one.
    private fun openPath(context: Context, path: String, id: Int): PendingIntent =
        PendingIntent.getActivity(
            context,
            id + 10_000,
            Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse("laundry://open$path"),
                context,
                MainActivity::class.java
            )
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    // Opens the room when the notification is tapped.
    private fun openApp(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    // The notification buttons below are broadcasts to ActionReceiver.
    // Each has its own data URI so their PendingIntents stay separate.
    private fun pickedUpAction(context: Context, machine: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ActionReceiver::class.java)
                .setAction("com.welrovio.laundryroom.PICKED_UP")
                .setData(android.net.Uri.parse("laundry://picked/$machine"))
                .putExtra("machine", machine),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * The ref is URI-encoded in the data, so a ref with slashes or spaces still makes a single
     * path segment. The raw ref travels in the extra.
     */
    private fun contestAction(context: Context, ref: String, notificationId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ActionReceiver::class.java)
                .setAction("com.welrovio.laundryroom.CONTEST")
                .setData(
                    android.net.Uri.parse("laundry://contest/${android.net.Uri.encode(ref)}")
                )
                .putExtra("ref", ref)
                .putExtra("id", notificationId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Stops a ringing notification: used by the "Stop" button and
     *  when the notification is swiped away. */
    private fun stopAction(context: Context, tag: String, id: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ActionReceiver::class.java)
                .setAction("com.welrovio.laundryroom.STOP")
                .setData(android.net.Uri.parse("laundry://stop/$tag/$id"))
                .putExtra("tag", tag)
                .putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    // Posts the "laundry in progress" countdown.
    // `setUsesChronometer` makes the OS tick it down itself, so no app
    // code has to keep updating it.
    fun showLive(context: Context, timer: LaundryTimer): Boolean {
        val kind = MachineKind.from(timer.kind)
        // Formatted with the device's 12- or 24-hour setting.
        val doneIn = DateFormat.getTimeFormat(context).format(java.util.Date(timer.end))
        val builder = NotificationCompat.Builder(context, CH_LIVE)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setLargeIcon(mascot(context, false))
            .setContentTitle(tr(timer.name))
            .setContentText(tr("${kind.verb} · done at $doneIn"))
            .setColor(BLUE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setWhen(timer.end)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setContentIntent(openApp(context))
        // Asks for the promoted ongoing status-bar chip.
        builder.extras.putBoolean("android.requestPromotedOngoing", true)
        // The id is the machine number, so each machine has at most one live card. showDone and
        // cancelLive clear it by the same tag and id.
        return post(context, tag = TAG_LIVE, id = timer.machine, builder.build())
    }

    /** Posts the "done" card for a machine, replacing its live card.
     *
     *  `mode` picks how loud it is: ringing like an alarm, an ordinary
     *  alerting notification, or a quiet status card. */
    fun showDone(context: Context, timer: LaundryTimer, mode: DoneMode): Boolean {
        // Clear the progress notification first: an ongoing one cannot
        // be dismissed, so leaving it up would bury the just-finished card.
        manager(context).cancel(TAG_LIVE, timer.machine)

        val name = "${timer.name} is done"
        val builder = NotificationCompat.Builder(context, channel(mode))
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setLargeIcon(mascot(context, true))
            .setContentTitle(tr(name))
            .setContentText(tr("Your laundry is ready to pick up."))
            .setColor(BLUE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setWhen(timer.end)
            .setAutoCancel(false)
            .setContentIntent(openApp(context))
            .addAction(0, "I picked it up", pickedUpAction(context, timer.machine))

        return when (mode) {
            // A clock alarm: full screen where allowed, alarm audio, vibration.
            DoneMode.Alarm -> post(
                context, TAG_DONE, timer.machine,
                ringing(
                    context = context,
                    builder = builder,
                    tag = TAG_DONE,
                    id = timer.machine,
                    title = name,
                    body = "Your laundry is ready to pick up.",
                    pickedUp = true
                )
            )

            // Notify only: an ordinary reminder notification.
            DoneMode.Notify -> post(
                context, TAG_DONE, timer.machine,
                builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
            )

            // Quiet: a status card on the silent live channel.
            DoneMode.Quiet -> post(
                context, TAG_DONE, timer.machine,
                builder.setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setOnlyAlertOnce(true)
                    .build()
            )
        }
    }

    enum class DoneMode { Alarm, Notify, Quiet }

    /**
     * Quiet reuses the silent live channel. Reposting under the same tag and id replaces the card,
     * so silenceAlarms can demote a ringing done card in place.
     */
    private fun channel(mode: DoneMode): String = when (mode) {
        DoneMode.Alarm -> CH_ALARM
        DoneMode.Notify -> CH_REMINDERS
        DoneMode.Quiet -> CH_LIVE
    }

    /** The machine's timer ended: posts its done card the way the
     *  settings ask, unless one is already up. */
    fun finish(context: Context, timer: LaundryTimer) {
        // If the lookup fails, active() returns an empty list. The machine is then treated as
        // having no card, and a done card is posted even if one is already up.
        val cards = active(context)
        // Already finished: the done card is up, so this must not
        // alert again.
        val alreadyDone = cards.any {
            it.first == TAG_DONE && it.second == timer.machine
        }
        if (alreadyDone) return
        // This has to come from the list taken above: showDone cancels the live card, so reading
        // it later would always find nothing.
        val liveShown = cards.any {
            it.first == TAG_LIVE && it.second == timer.machine
        }
        // A demo timer never rings.
        val prefs = Prefs.get(context)
        // Branch order decides the outcome. The alarm wins when it is on outside demo mode. In
        // demo mode with the alarm on, this falls through to Notify if notifications are on. When
        // no branch matches, the live card is removed and no done card is posted.
        when {
            prefs.doneAlarmOn && !prefs.inDemo ->
                showDone(context, timer, DoneMode.Alarm)
            // Alarm off: announce it plainly, like any message.
            prefs.notificationsOn ->
                showDone(context, timer, DoneMode.Notify)
            // Notifications off, but the live card was showing: replace
            // it with a quiet done card.
            prefs.liveOn && liveShown ->
                showDone(context, timer, DoneMode.Quiet)
            else -> manager(context).cancel(TAG_LIVE, timer.machine)
        }
    }

    /**
     * Reconcile the OS notifications with the timers the app still has.
     */
    fun syncLive(context: Context, timers: Map<Int, LaundryTimer>) {
        val now = System.currentTimeMillis()
        // notification id == machine number, so each post overwrites
        // its own card instead of stacking duplicates.
        for ((tag, id) in active(context)) {
            // Only live and done cards are reconciled. Bookings, messages and emergencies are
            // untouched.
            if (tag != TAG_LIVE && tag != TAG_DONE) continue
            val timer = timers[id]
            when {
                // A card with no matching timer is removed, so an empty map clears every live and
                // done card.
                timer == null -> cancel(context, tag, id)
                // An end equal to now counts as finished. A done card whose timer still exists is
                // left alone, and a timer with no card gets none posted here.
                tag == TAG_LIVE && timer.end <= now -> finish(context, timer)
            }
        }
    }

    /**
     * Machines that currently have a live or done card posted.
     */
    fun liveMachines(context: Context): Set<Int> =
        active(context).filter { (tag, _) -> tag == TAG_LIVE || tag == TAG_DONE }
            .map { (_, id) -> id }.toSet()

    /**
     * Removes a machine's live and done cards.
     */
    fun cancelLive(context: Context, machine: Int) {
        // Cancelling a tag and id that is not posted does nothing, so both calls are safe
        // whichever card is up.
        manager(context).cancel(TAG_LIVE, machine)
        manager(context).cancel(TAG_DONE, machine)
    }

    fun cancelAllLive(context: Context) {
        // Unlike cancelAll, this leaves bookings, messages and emergencies up.
        for ((tag, id) in active(context)) {
            if (tag != TAG_LIVE && tag != TAG_DONE) continue
            manager(context).cancel(tag, id)
        }
    }

    fun cancel(context: Context, tag: String, id: Int) {
        manager(context).cancel(tag, id)
    }

    /**
     * Stop every ringing alarm. The done card is demoted, not removed:
     * the laundry may well still be sitting in the machine.
     */
    fun silenceAlarms(context: Context, timers: Map<Int, LaundryTimer>) {
        // If the active notifications cannot be read, there is nothing
        // to silence.
        val ringing = try {
            // Only the alarm channel is silenced. Emergency alerts keep ringing.
            manager(context).activeNotifications
                .filter { it.notification.channelId == CH_ALARM }
        } catch (e: Exception) {
            return
        }
        for (notification in ringing) {
            // Untagged notifications are skipped. Every card this object posts has a tag.
            val tag = notification.tag ?: continue
            // Done cards use the machine number as their id, so the id looks up the timer
            // directly.
            val timer = timers[notification.id]
            // A done card without a timer, and any booking alarm, is removed rather than demoted.
            if (tag == TAG_DONE && timer != null) {
                showDone(context, timer, DoneMode.Quiet)
            } else {
                cancel(context, tag, notification.id)
            }
        }
    }

    /**
     * Removes every notification of the app, emergency alerts included.
     */
    fun cancelAll(context: Context) = manager(context).cancelAll()

    private fun active(context: Context): List<Pair<String, Int>> =
        try {
            // Untagged notifications are dropped, so every pair is (tag, id).
            manager(context).activeNotifications.mapNotNull { n ->
                n.tag?.let { it to n.id }
            }
        } catch (e: Exception) { emptyList() } // a failing lookup must not take the caller down with it

    /** Posts a booking reminder. */
    fun showReminder(context: Context, id: Int, title: String, body: String) {
        val builder = NotificationCompat.Builder(context, CH_REMINDERS)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setContentTitle(tr(title))
            .setContentText(tr(body))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(body)))
            .setColor(BLUE)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
        // The result of post is dropped, so a blocked post is invisible to the caller.
        post(context, tag = TAG_BOOKING, id = id, builder.build())
    }

    /** When someone else's laundry is done, posted per machine. */
    fun showOthersDone(context: Context, machine: Int, title: String, body: String) {
        // One card per machine: a later post for the same machine replaces the earlier one.
        NotificationCompat.Builder(context, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setContentTitle(tr(title))
            .setContentText(tr(body))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(body)))
            .setColor(BLUE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
            .let { post(context, tag = TAG_OTHERS, id = machine, it) }
    }

    /** Roommate messages and announcements. Emergencies go to
     *  showEmergency instead. */
    fun showInbox(context: Context, items: List<InboxItem>) {
        for (item in items) {
            // Emergencies leave the loop here, so they never reach the ordinary channels.
            if (item.isEmergency) {
                showEmergency(context, item)
                continue
            }
            val builder = NotificationCompat.Builder(
                context,
                if (item.isAnnouncement) CH_ANNOUNCEMENTS else CH_MESSAGES
            )
                .setSmallIcon(R.drawable.ic_stat_laundry)
                .setContentTitle(tr(item.title))
                .setContentText(tr(item.body))
                .setStyle(NotificationCompat.BigTextStyle().bigText(tr(item.body)))
                .setColor(BLUE)
                .setCategory(
                    if (item.isAnnouncement) NotificationCompat.CATEGORY_RECOMMENDATION
                    else NotificationCompat.CATEGORY_MESSAGE
                )
                .setPriority(
                    if (item.isAnnouncement) NotificationCompat.PRIORITY_DEFAULT
                    else NotificationCompat.PRIORITY_HIGH
                )
                .setAutoCancel(true)
                // Lands on the right screen, not just the right app.
                .setContentIntent(
                    item.path?.let { openPath(context, it, item.id) } ?: openApp(context)
                )
            // A takeover can be disputed without opening the app at all:
            // the button carries the message ref to ActionReceiver.
            item.ref?.let { ref ->
                if (item.isTakeover) {
                    // Only a takeover that carries a ref gets the button. Without a ref there is
                    // nothing to send to ActionReceiver.
                    builder.addAction(
                        0, "It's not empty", contestAction(context, ref, item.id)
                    )
                }
            }
            // Each item replaces any earlier inbox card with the same id.
            post(context, tag = TAG_INBOX, id = item.id, builder.build())
        }
    }

    /** An urgent alert from your RA: a forced message with "On it", or
     *  an emergency broadcast. Goes to the emergency channel — alarm-
     *  style, and able to break through Do Not Disturb. */
    fun showEmergency(context: Context, item: InboxItem) {
        // A message without a path opens the safety screen. The tap and the full-screen takeover
        // share this PendingIntent, so both land on the same screen.
        val open = openPath(context, item.path ?: "/safety", item.id)
        val builder = NotificationCompat.Builder(context, CH_EMERGENCY)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setContentTitle(tr(item.title))
            .setContentText(tr(item.body))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(item.body)))
            .setColor(0xFFC8372D.toInt())
            .setColorized(true)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(open)
            // Swiping it away sends a stop to ActionReceiver.
            .setDeleteIntent(stopAction(context, TAG_EMERGENCY, item.id))
        // Resident answers the alert right here, without opening the app:
        // forced texts get "On it", a mass emergency gets "I'm safe" / "I need help".
        item.ref?.let { ref ->
            if (item.kind == "urgent") {
                builder.addAction(
                    0, "On it",
                    safetyAction(context, "com.welrovio.laundryroom.URGENT_ACK", ref, item.id, answer = null)
                )
            }
            // The buttons appear only when the untranslated body contains this exact phrase, so
            // rewording the sent text removes them.
            if (item.kind == "broadcast" && item.body.contains("safe or need help")) {
                builder.addAction(
                    0, "I'm safe",
                    safetyAction(context, "com.welrovio.laundryroom.BROADCAST", ref, item.id, "safe")
                )
                builder.addAction(
                    0, "I need help",
                    safetyAction(context, "com.welrovio.laundryroom.BROADCAST", ref, item.id, "help")
                )
            }
        }
        // Lock-screen takeover only where Android allows it. Without it
        // the notification still alarms on the emergency channel above —
        // it just waits to be tapped.
        val canFullScreen = android.os.Build.VERSION.SDK_INT < 34 ||
            manager(context).canUseFullScreenIntent()
        if (canFullScreen) builder.setFullScreenIntent(open, true)
        val notification = builder.build()
        // Everything but a help reply keeps sounding until it is answered
        // or stopped.
        if (item.kind != "broadcasthelp") {
            // Only kind "broadcasthelp" posts without FLAG_INSISTENT. Every other kind, "urgent"
            // and "broadcast" included, repeats its sound.
            notification.flags = notification.flags or Notification.FLAG_INSISTENT
        }
        // Posted under its own tag, so it never replaces an inbox card with the same id.
        post(context, tag = TAG_EMERGENCY, id = item.id, notification)
    }

    /**
     * These buttons carry no data URI, so the request code alone keeps them apart: id * 4 +
     * 20,000, plus 0 for "On it", 1 for "safe" and 2 for "help". For id 7 that gives 20,028,
     * 20,029 and 20,030. The next id starts four higher, so codes never overlap between items. Ids
     * above 536,865,911 overflow Int and wrap to negative codes.
     */
    private fun safetyAction(context: Context, action: String, ref: String, id: Int, answer: String?): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id * 4 + 20_000 + when (answer) { "help" -> 2; "safe" -> 1; else -> 0 },
            Intent(context, ActionReceiver::class.java)
                .setAction(action)
                .putExtra("ref", ref)
                .putExtra("id", id)
                .putExtra("answer", answer),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /** Whether this device can raise the emergency alert properly:
     *  (fullscreen allowed, channel bypasses Do Not Disturb). */
    fun emergencyReady(context: Context): Pair<Boolean, Boolean> {
        // Before Android 14 (API 34), full-screen intents need no runtime grant.
        val fullscreen = android.os.Build.VERSION.SDK_INT < 34 ||
            manager(context).canUseFullScreenIntent()
        // Null when the channel has not been created yet, which is reported as no bypass. The pair
        // is (full-screen allowed, bypasses Do Not Disturb).
        val dnd = manager(context).getNotificationChannel(CH_EMERGENCY)?.canBypassDnd() ?: false
        return fullscreen to dnd
    }

    /** The answer to a sent question, as a banner. */
    fun showAnswer(context: Context, text: String) {
        // Fixed id 0 under its own tag, so each new answer replaces the previous one.
        NotificationCompat.Builder(context, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setContentTitle(tr("Laundry"))
            .setContentText(tr(text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(tr(text)))
            .setColor(BLUE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(context))
            .build()
            .let { post(context, tag = TAG_ANSWER, id = 0, it) }
    }

    /** An alarm for a slot that is starting, on the alarm channel, with
     *  a full-screen-intent alert where Android allows it. */
    fun showBookingAlarm(context: Context, id: Int, title: String, body: String) {
        val base = NotificationCompat.Builder(context, CH_ALARM)
            .setSmallIcon(R.drawable.ic_stat_laundry)
            .setContentTitle(tr(title))
            .setContentText(tr(body))
            .setColor(BLUE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp(context))
        // A separate tag from TAG_BOOKING, so a reminder and an alarm with the same id both stay
        // up.
        post(context, TAG_BOOKING_ALARM, id, ringing(context, base, TAG_BOOKING_ALARM, id, title, body, pickedUp = false))
    }

    /** Make a notification ring like a clock alarm: alarm category,
     *  maximum priority, not swipeable, a "Stop" button, and a
     *  full-screen takeover where Android allows it. */
    private fun ringing(
        context: Context, builder: NotificationCompat.Builder,
        tag: String, id: Int, title: String, body: String, pickedUp: Boolean
    ): android.app.Notification {
        // Every alarm uses request code 0. The data URI below is what keeps them apart.
        val intent = android.app.PendingIntent.getActivity(
            context, 0,
            Intent(context, com.welrovio.laundryroom.ui.AlarmActivity::class.java)
                // The data URI keeps each alarm's PendingIntent separate:
                // extras are not part of a PendingIntent's identity.
                .setData(android.net.Uri.parse("laundry://alarm/$tag/$id"))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION
                )
                .putExtra("title", title).putExtra("body", body)
                .putExtra("tag", tag).putExtra("id", id)
                .putExtra("pickedUp", pickedUp),
            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A ringing alarm has to be answered: not removable by a swipe,
        // and "Stop" quiets it fastest.
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(0, "Stop", stopAction(context, tag, id))
            .setDeleteIntent(stopAction(context, tag, id))
            .setContentIntent(intent)
        // Full screen: only where Android allows it. A revoked grant
        // (Android 14) must not suppress the notification — without it
        // the alarm still rings on its channel, it just waits to be
        // tapped.
        val canFullScreen = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            manager(context).canUseFullScreenIntent()
        // The same intent opens the alarm screen on a tap and as the full-screen takeover.
        if (canFullScreen) builder.setFullScreenIntent(intent, true)
        // Insistent: the sound repeats until the alarm is stopped.
        val n = builder.build()
        // Set on the built notification, after every builder call.
        n.flags = n.flags or android.app.Notification.FLAG_INSISTENT
        return n
    }
}
