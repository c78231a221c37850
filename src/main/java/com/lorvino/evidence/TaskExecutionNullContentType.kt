/*
 * Content-type function that maps every item to null, ignoring its argument.
 */
package com.lorvino.evidence

internal object TaskExecutionNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
