/*
 * Emails the CSV export to a recipient using the stored SMTP password, with the store calls
 * running on the IO dispatcher. The outcome becomes a user message: the counts on acceptance, or
 * one of three failure texts. Busy is reset on every path, including cancellation.
 */
package com.lorvino.evidence

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SendCsvTask(
    private val passwordStore: SmtpPasswordStore,
    private val exportStore: CsvExportStore,
    private val recipient: String,
    private val name: String,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val counts = withContext(Dispatchers.IO) {
                // A missing password throws before any send is attempted, so it ends in the
                // generic Exception branch.
                passwordStore.load()?.let { password ->
                    exportStore.send(recipient, password, name)
                } ?: error("Chybí SMTP heslo.")
            }
            message.value =
                "Poštovní server přijal e-mail: ${counts.evidence} záznamů, ${counts.sessions} inventur. Ověř doručení ve schránce."
        } catch (error: CancellationException) {
            throw error
        } catch (error: DirectSmtp.Failure) {
            // A failure flagged uncertain warns that the mail may already have gone out, so the
            // user checks before retrying.
            message.value = if (error.uncertain) {
                "Výsledek odeslání neznámý. Zkontroluj schránku před opakováním."
            } else {
                "Odeslání selhalo. Zkontroluj připojení nebo kontaktuj správce. Data zachována."
            }
        } catch (_: Exception) {
            message.value = "Odeslání se nepodařilo. Zkontroluj internet nebo kontaktuj správce. Data zachována."
        } finally {
            busy.value = false
        }
    }
}
