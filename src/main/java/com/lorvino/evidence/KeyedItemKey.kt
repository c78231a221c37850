/*
 * Turns a list index into the key of the item at that index.
 */
package com.lorvino.evidence

class KeyedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = this.key(this.items[index])
}
