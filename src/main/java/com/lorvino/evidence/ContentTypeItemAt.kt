/*
 * Turns a list index into the content type of the item at that index.
 */
package com.lorvino.evidence

class ContentTypeItemAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
