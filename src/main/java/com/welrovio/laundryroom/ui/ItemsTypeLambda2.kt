package com.welrovio.laundryroom.ui

/**
 * Every index yields the same null content type.
 */
private class ItemsTypeLambda2(private val items: List<Any?>) : (Int) -> Any? {
    // Content type is always null; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
