package com.welrovio.laundryroom.ui

/**
 * Returns null for every index, so no item gets its own content type.
 */
internal class ItemsTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    // Content type is always null; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
