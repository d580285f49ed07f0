package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Announcement

// What the editor form is currently working on: a brand-new announcement, an
// existing one being edited, or one being posted again. A sealed value rather
// than an enum lets each variant carry exactly the data it needs.
internal sealed interface EditorMode {
    /**
     * New carries no data, so one shared object serves every use.
     */
    object New : EditorMode
    data class Edit(val a: Announcement) : EditorMode
    data class Again(val a: Announcement) : EditorMode
}
