/*
 * Key selector that returns null for every item.
 */
package com.lorvino.evidence

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
