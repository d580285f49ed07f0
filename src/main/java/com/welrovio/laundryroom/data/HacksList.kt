/*
 * Turns the Life hacks response map into its categories, facilities and hacks; each entry lacking
 * its key or id is dropped by mapNotNull instead of failing the whole list.
 */
package com.welrovio.laundryroom.data

data class HacksList(
    val categories: List<Category>,
    val facilities: List<Place>,
    val hacks: List<Hack>,
) {
    data class Category(val key: String, val label: String, val icon: String, val count: Int)
    data class Place(val id: String, val name: String, val type: String?, val count: Int)

    companion object {
        /**
         * The !! is reached only after str already returned that key or id, so a missing label or
         * name shows the key itself; a missing count defaults to 0.
         */
        fun from(j: Map<String, Any?>): HacksList = HacksList(
            categories = j.objects("categories").mapNotNull { c ->
                Category(c.str("key") ?: return@mapNotNull null, c.str("label") ?: c.str("key")!!, c.str("icon") ?: "💡", c.int("count") ?: 0)
            },
            facilities = j.objects("facilities").mapNotNull { f ->
                Place(f.str("id") ?: return@mapNotNull null, f.str("name") ?: f.str("id")!!, f.str("type"), f.int("count") ?: 0)
            },
            hacks = j.objects("hacks").mapNotNull { Hack.from(it) },
        )
    }
}
