/*
 * Turns an index into its item's key using the supplied key function.
 */
package com.lorvino.evidence

class KeyedItemKeyAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
