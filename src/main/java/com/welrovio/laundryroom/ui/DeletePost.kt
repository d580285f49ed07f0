/*
 * Asks the store to delete a post, passing only its id to boardDelete.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost
import com.welrovio.laundryroom.store.AppStore

internal suspend fun deletePost(s: AppStore, post: BoardPost) = s.boardDelete(post.id)
