/*
 * Forwards a post's id and the given reason to the store's boardAskWho and returns its result.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

internal suspend fun askWhoPost(s: AppStore, post: BoardPost, why: String) = s.boardAskWho(post.id, why)
