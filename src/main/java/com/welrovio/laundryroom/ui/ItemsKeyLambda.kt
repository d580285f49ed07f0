/*
 * Adapts a two-argument key function to index-only lookup over a fixed list.
 */
package com.welrovio.laundryroom.ui

internal class ItemsKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
