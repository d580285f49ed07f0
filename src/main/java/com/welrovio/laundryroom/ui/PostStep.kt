/*
 * Models a post's action sheet as a sealed set of ten steps, each a data class wrapping the same
 * BoardPost, so an exhaustive when must handle every step.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.BoardPost

/** The steps of a post's action sheet; every step carries the post it acts on. */
internal sealed interface PostStep {
    val post: BoardPost

    /**
     * As data classes, two steps are equal only when their type and post both match.
     */
    data class Menu(override val post: BoardPost) : PostStep
    data class Safety(override val post: BoardPost) : PostStep
    data class Visibility(override val post: BoardPost) : PostStep
    data class Mute(override val post: BoardPost) : PostStep
    data class AskWho(override val post: BoardPost) : PostStep
    data class Block(override val post: BoardPost) : PostStep
    data class AlsoBlock(override val post: BoardPost) : PostStep
    data class Remove(override val post: BoardPost) : PostStep
    data class Delete(override val post: BoardPost) : PostStep
    data class Report(override val post: BoardPost) : PostStep
}
