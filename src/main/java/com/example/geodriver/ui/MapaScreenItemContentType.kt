/*
 * Adapts a per-item contentType function into an index-based one through items[index].
 */
package com.example.geodriver.ui

internal class MapaScreenItemContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
