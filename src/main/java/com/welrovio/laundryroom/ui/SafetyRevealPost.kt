/*
 * Passes the fixed kind "post", the post's id and the reason to safetyReveal.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

internal suspend fun safetyRevealPost(s: AppStore, post: BoardPost, why: String) = s.safetyReveal("post", post.id, why)
