/*
 * Bundles an HTTP reply's status code, type, optional hash and revision, and raw body.
 */
package com.lorvino.evidence

data class TaskHttpReply(
    val code: Int,
    val type: String,
    val hash: String?,
    val revision: String?,
    val bytes: ByteArray,
)
