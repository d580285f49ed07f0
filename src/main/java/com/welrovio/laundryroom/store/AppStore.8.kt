package com.welrovio.laundryroom.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.data.InboxItem
import com.welrovio.laundryroom.data.NoteGroup
import com.welrovio.laundryroom.data.ReportReason
import kotlinx.coroutines.CompletableDeferred

class AppStore {
    // Pending re-authentication prompt; null while none is open.
    var reauthPrompt: kotlinx.coroutines.CompletableDeferred<String?>? by mutableStateOf(null)

    // --- message board ---

    /** Post to the board. Returns true when the server accepted it. */
    suspend fun boardPost(text: String, anon: Boolean, visibility: String): Boolean {
        val r = boardAct("/api/board", mapOf("text" to text, "anon" to anon, "visibility" to visibility))
        // A null result counts as not accepted.
        return r?.ok == true
    }

    suspend fun setNotifyPref(key: String, on: Boolean) {
        perform("/api/notify-prefs", mapOf("key" to key, "on" to on))
    }

    suspend fun changeVisibility(item: String, to: String, notify: Boolean) {
        perform("/api/visibility", mapOf("item" to item, "to" to to, "notify" to notify))
        // Each list is refreshed only if it is already loaded (non-null); the item prefix picks
        // which one.
        if (item.startsWith("post:") && messageBoard != null) loadBoard()
        if (item.startsWith("event:") && eventsList != null) loadEvents()
    }

    suspend fun boardDelete(id: Int) { boardAct("/api/board/delete", mapOf("id" to id)) }

    suspend fun boardReport(id: Int, reason: ReportReason, why: String): Boolean {
        val r = boardAct("/api/board/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
        // Success here is the reported flag, not ok.
        return r?.reported == true
    }

    suspend fun boardReplyReport(id: Int, reason: ReportReason, why: String): Boolean {
        val r = boardAct("/api/board/reply/report", mapOf("id" to id, "reason" to reason.key, "why" to why))
        return r?.reported == true
    }

    suspend fun boardMute(id: Int) { boardAct("/api/board/mute", mapOf("id" to id)) }

    suspend fun boardUnmuteAll() {
        // Same endpoint as muting one post; clear takes the place of an id.
        boardAct("/api/board/mute", mapOf("clear" to true))
    }

    /** Block the author, then reload the board. */
    suspend fun boardBlock(uid: String) {
        perform("/api/block", mapOf("uid" to uid, "on" to true))
        // Reloads every time, unlike changeVisibility, even if the board was never loaded.
        loadBoard()
    }

    // Admin actions on a board post.
    suspend fun boardRemove(id: Int) {
        boardAct("/api/admin/board", mapOf("action" to "remove", "id" to id))
    }

    suspend fun boardAskWho(id: Int, why: String) {
        boardAct("/api/admin/board", mapOf("action" to "reveal", "id" to id, "why" to why))
    }

    // --- board replies ---

    /** Post a reply under the post `post`. Returns false when it wasn't accepted. */
    suspend fun boardReply(post: Int, text: String, anon: Boolean): Boolean {
        val r = boardAct("/api/board/reply", mapOf("post" to post, "text" to text, "anon" to anon))
        return r?.ok == true
    }

    /** Delete your own reply. */
    suspend fun boardReplyDelete(id: Int) {
        boardAct("/api/board/reply/delete", mapOf("id" to id))
    }

    suspend fun boardReplyMute(id: Int) {
        boardAct("/api/board/reply/mute", mapOf("id" to id))
    }

    /** The inbox items whose kind belongs to the group. */
    fun notes(group: NoteGroup): List<InboxItem> =
        state?.inbox?.filter { it.kind in group.kinds }.orEmpty()

    /** Clear without opening: drop this group's notes locally and mark them seen on the server. */
    suspend fun markSeen(group: NoteGroup) {
        val ids = notes(group).map { it.id }
        // Without an api, nothing changes, not even local state.
        val api = this.api ?: return
        // With no matching notes, no request is sent and state is left as is.
        if (ids.isEmpty()) return
        // The inbox is trimmed before the server call so the notes disappear at once; a failed
        // call is swallowed, so they stay hidden locally even if the server never marked them
        // seen.
        state = state?.let { s -> s.copy(inbox = s.inbox.filter { it.kind !in group.kinds }) }
        try { io { api.action("/api/seen", mapOf("ids" to ids)) } } catch (e: ApiException) {}
    }

    /** Open the floor page that matches a note group. */
    fun open(group: NoteGroup) {
        setTab(AppTab.Floor)
        // The when is exhaustive, so a new NoteGroup needs a matching FloorPage here.
        setFloorPage(when (group) { NoteGroup.Posts -> FloorPage.Posts; NoteGroup.Events -> FloorPage.Events; NoteGroup.Cleaning -> FloorPage.Cleaning })
    }

}
