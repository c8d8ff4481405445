/*
 * Turns a per-item key function into an index-based one over items.
 */
package com.example.geodriver.ui

internal class MapaScreenItemKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
