package com.welrovio.laundryroom.ui

private class ItemsKeyLambda2(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The element is looked up by index, so an out-of-range index throws before key runs.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
