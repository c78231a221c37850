/*
 * Decides whether a string is an acceptable address of the form local@domain, using length limits,
 * an allowed character set and dot rules for the local part, and hostname label rules for the
 * domain.
 */
package com.lorvino.evidence

object ExportRecipient {
    fun valid(value: String): Boolean {
        if (value.length !in 3..254 || value.any { it.isWhitespace() || it.isISOControl() }) return false
        val parts = value.split('@')
        if (parts.size != 2) return false
        val (local, domain) = parts
        val atom = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.!#\$%&'*+-/=?^_`{|}~"
        if (local.length !in 1..64 || local.startsWith('.') || local.endsWith('.') ||
            local.contains("..") || local.any { it !in atom }
        ) return false
        val labels = domain.split('.')
        if (labels.size < 2) return false
        return labels.all { label ->
            label.length in 1..63 && !label.startsWith('-') && !label.endsWith('-') &&
                label.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }
        } && labels.last().any { it in 'a'..'z' || it in 'A'..'Z' }
    }
}
