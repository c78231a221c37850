/*
 * Holds the four text fields of one asset task line.
 */
package com.lorvino.evidence

internal data class AssetTaskLine(
    val title: String,
    val kind: String,
    val date: String,
    val status: String,
)
