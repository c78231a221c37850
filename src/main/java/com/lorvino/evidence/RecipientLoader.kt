/*
 * Exposes the recipient store's load as a suspending call that returns the stored address string
 * unchanged.
 */
package com.lorvino.evidence

import kotlinx.coroutines.CoroutineScope

/** Loads the stored export recipient address. */
internal class RecipientLoader(private val recipientStore: ExportRecipientStore) {
    suspend operator fun invoke(scope: CoroutineScope): String = recipientStore.load()
}
