package com.welrovio.laundryroom.data

/**
 * The floor the state was answered for (the `X-Floor` header picks it), with the floors the
 * member may switch to.
 */
data class ViewedFloor(
    val code: String,
    /** Null when the server sends no name; the code is shown instead. */
    val label: String?,
    val choices: List<Choice>,
    /** True while the floor being viewed is not the one whose laundry room the app shows. */
    val awayFromLaundry: Boolean,
) {
    /** One floor to switch to. */
    data class Choice(val code: String, val label: String?)

    companion object {
        /** A missing code reads as empty; choices without a code are dropped. */
        fun from(j: Map<String, Any?>): ViewedFloor = ViewedFloor(
            code = j.str("code") ?: "",
            label = j.str("label")?.takeIf { it.isNotBlank() },
            choices = j.objects("choices").mapNotNull { c ->
                c.str("code")?.let { Choice(it, c.str("label")?.takeIf { l -> l.isNotBlank() }) }
            },
            awayFromLaundry = j.bool("awayFromLaundry") ?: false,
        )
    }
}
