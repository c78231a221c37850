/*
 * Turns a per-item key function into an index-based one over the list.
 */
package com.lorvino.evidence

internal class TaskExecutionItemKey(private val key: (RegistryKey) -> Any, private val items: List<RegistryKey>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
