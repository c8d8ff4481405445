package com.example.geodriver.ui

/**
 * Default key function that returns null for every item.
 */
internal object MapaScreenDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
