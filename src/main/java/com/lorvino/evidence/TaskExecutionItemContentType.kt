/*
 * Turns a per-item content-type function into an index-based one over the given list.
 */
package com.lorvino.evidence

internal class TaskExecutionItemContentType(private val contentType: (RegistryKey) -> Any?, private val items: List<RegistryKey>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
