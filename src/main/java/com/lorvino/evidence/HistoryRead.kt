/*
 * Pairs history info with an optional, nullable JSON asset.
 */
package com.lorvino.evidence

import org.json.JSONObject

data class HistoryRead(
    val info: HistoryInfo,
    val asset: JSONObject?,
)
