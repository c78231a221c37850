/*
 * Mails the export archive to the saved recipient with the stored SMTP password, through
 * CsvExportStore.send, and tells why a send was refused as an ExportSendFailure.
 */
package com.lorvino.evidence

import java.io.IOException

class MailExportSender(private val passwordStore: SmtpPasswordStore) {
    fun send(recipient: String, filename: String, store: CsvExportStore): CsvExport.Counts {
        if (!ExportRecipient.valid(recipient)) throw ExportSendFailure.InvalidRecipient
        val password = passwordStore.load() ?: throw ExportSendFailure.MissingSmtpPassword
        return try {
            store.send(recipient, password, filename)
        } catch (failure: DirectSmtp.Failure) {
            // An unknown outcome stays a DirectSmtp.Failure: the mail may already have gone out.
            throw when {
                failure.uncertain -> failure
                failure.cause is IOException -> ExportSendFailure.TimedOut
                else -> ExportSendFailure.RejectedByMailServer
            }
        }
    }
}

sealed class ExportSendFailure : Exception() {
    object InvalidRecipient : ExportSendFailure()
    object MissingSmtpPassword : ExportSendFailure()
    object RejectedByMailServer : ExportSendFailure()
    object TimedOut : ExportSendFailure()
}
