/*
 * Gives the content type of the item at an index; an index outside the list throws.
 */
package com.lorvino.evidence

class ContentTypeItemAtAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = this.contentType(this.items[index])
}
