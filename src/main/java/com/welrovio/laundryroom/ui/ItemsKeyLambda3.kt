package com.welrovio.laundryroom.ui

private class ItemsKeyLambda3(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Both index and element reach key, so the key can depend on either.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
