package com.example.geodriver.ui

/**
 * Default content type function that returns null for every item.
 */
internal object MapaScreenDefaultContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
