/*
 * Maps any item to null and ignores its argument.
 */
package com.lorvino.evidence

internal object TaskExecutionNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
