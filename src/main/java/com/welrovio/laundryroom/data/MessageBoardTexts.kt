/*
 * Holds the message board's fixed English strings for labels, menus and dialogs, plus small
 * functions that splice in a count, a name or a post. Functions that take a BoardPost or
 * BoardReply choose their wording from its anon flag, so an anonymous author appears only as "The
 * author" and never by who. quote shortens long text for dialogs: a 200-character post becomes its
 * first 119 characters plus an ellipsis, inside curly quotes.
 */
package com.welrovio.laundryroom.data

/** UI strings for the message board tab. */
object MessageBoardTexts {

    const val ONLY_YOU = "Only you know this is yours"
    const val PLACEHOLDER = "Write something for the floor…"
    const val AUTHOR = "Author"
    const val EMPTY = "Nothing here yet. Write the first post."

    // Anonymity
    const val ANON_TOGGLE = "Post anonymously"
    const val ANON_TOGGLE_DETAIL = "Others see “Anonymous” instead of your name."
    const val ANONYMOUS = "Anonymous"
    const val ANON_NOTE = "Residents won't see who wrote it. The server keeps an encrypted record. If an admin asks who wrote it, you decide: they only see your name if you agree."

    // Lede
    const val LEDE = "Notes, questions and complaints for everyone here. Official news is in the announcements on the home page."

    /**
     * The singular is used only for exactly one: perDay(1) gives "Up to 1 post a day", while
     * perDay(0) and perDay(3) get "posts".
     */
    fun perDay(n: Int): String = "Up to $n post${if (n == 1) "" else "s"} a day"

    /** The note for a request to reveal a post's author, or null for an
     *  unknown status. */
    fun revealTag(r: BoardPost.Reveal): String? = when (r.status) {
        "agreed" -> "Written by ${r.name}. They agreed to tell admins"
        "declined" -> "The author chose to stay anonymous"
        "pending" -> "You asked who wrote it" + (r.asked?.let { " ($it)" } ?: "") +
            ". Waiting for the author"
        else -> null
    }

    // Per-post menu
    const val MENU_DELETE = "Delete my post"
    const val MENU_REMOVE = "Remove the post (admin)"
    const val MENU_REPORT = "Report the post"
    const val MENU_REVEAL = "Ask who wrote it (admin)"
    const val MENU_SAFETY = "Reveal the author (safety)"
    const val MENU_MUTE = "Hide anonymous posts from this person"

    // Remove a post (admin)
    const val REMOVE_TITLE = "Remove this post?"
    /**
     * An anonymous post gets a message with no name; otherwise p.who is spliced in.
     */
    fun removeMessage(p: BoardPost) = if (p.anon)
        "It disappears for everyone, and the author is told. They stay anonymous."
    else
        "It disappears for everyone, and ${p.who} is told."

    // Muting
    fun muted(until: String) = "An admin paused your posts and replies until $until. The laundry room and everything else work as usual."

    // Report
    const val REPORT_TITLE = "Report this post?"

    fun reportMessage(p: BoardPost): String {
        // Uses a neutral label for an anonymous post, so the report text never shows who for such
        // posts.
        val author = if (p.anon) "The author" else p.who
        return "Pick what's wrong. The admins get it right away and decide. $author isn't told who reported it."
    }

    // Block
    fun menuBlock(name: String) = "Block $name"

    /**
     * Takes the same name as menuBlock and phrases it as the title of the confirming dialog.
     */
    fun blockTitle(name: String) = "Block $name?"

    const val BLOCK_MESSAGE = "You won't see their name, notes or posts any more. They aren't told. You can undo it on the You page."

    // Reveal the author
    const val REVEAL_TITLE = "Ask who wrote it?"
    /**
     * Shown under REVEAL_TITLE; revealTag gives the notes for the agreed, declined and pending
     * answers it describes.
     */
    const val REVEAL_MESSAGE = "The author gets a notification and decides. You only see their name if they agree. Whatever they answer is recorded, and so is your question."
    const val REVEAL_WHY = "Why do you need to know? (they see this)"

    // Reveal for safety
    const val SAFETY_TITLE = "Reveal the author for safety?"
    const val SAFETY_WHY = "Why is this a safety issue?"

    // Unmute all
    fun unmute(n: Int) = "Show anonymous posts you've hidden ($n)"
    /**
     * Title and body for showing every hidden anonymous post again; unmute(n) puts the count on
     * the menu item.
     */
    const val UNMUTE_TITLE = "Show hidden posts again?"
    const val UNMUTE_MESSAGE = "You see anonymous posts from everyone again."

    const val SAFETY_MESSAGE = "Only for threats or safety issues. Write why (at least a sentence). It's recorded in the activity log, and the author may be told."

    const val MUTE_MESSAGE = "You won't see anonymous posts from whoever wrote this one. You still don't learn who it is, and they aren't told."

    /** Turn a full post into the short quote a dialog refers to. */
    fun quote(text: String) = "“" +
        (if (text.length > 120) text.take(119) + "…" else text) + "”"

    // Replies
    const val REPLY = "Reply"
    const val REPLY_PLACEHOLDER = "Write a reply…"
    const val REPLY_OWN_PLACEHOLDER = "Add to your post…"
    const val REPLY_ANON = "Reply anonymously"
    const val MENU_DELETE_REPLY = "Delete my reply"
    const val MENU_REMOVE_REPLY = "Remove the reply (admin)"
    const val MENU_REPORT_REPLY = "Report the reply"
    const val REMOVE_REPLY_TITLE = "Remove this reply?"
    fun showAllReplies(n: Int) = "Show all $n replies"
    /**
     * The reply version of removeMessage, switching its wording on r.anon in the same way.
     */
    fun removeReplyMessage(r: BoardReply) =
        if (r.anon) "It disappears for everyone, and the author is told. They stay anonymous."
        else "It disappears for everyone, and ${r.who} is told."
    const val REPORT_REPLY_TITLE = "Report this reply?"
    /**
     * The same author choice as reportMessage, made inline for a reply.
     */
    fun reportReplyMessage(r: BoardReply) =
        "Pick what's wrong. The admins get it right away and decide. ${if (r.anon) "The author" else r.who} isn't told who reported it."
    const val DELETE_TITLE = "Delete your post?"
    const val DELETE_MESSAGE = "It disappears for everyone. This can't be undone."
    const val DELETE_REPLY_TITLE = "Delete your reply?"

    // Mute an author
    const val MUTE_TITLE = "Hide this person's anonymous posts?"

    /**
     * Wider than MUTE_MESSAGE, since it names replies as well as posts.
     */
    const val MUTE_REPLY_MESSAGE = "You won't see anonymous posts or replies from whoever wrote this. You still don't learn who it is, and they aren't told."
}
