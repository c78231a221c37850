/*
 * Loads one evidence detail by record id by delegating to the store.
 */
package com.lorvino.evidence

internal suspend fun readEvidenceDetail(store: EvidenceDetailStore, id: String)
    : EvidenceDetail = store.read(id)
