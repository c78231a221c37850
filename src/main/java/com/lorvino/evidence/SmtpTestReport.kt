/*
 * The service screen's test mail: a control archive with the two CSV files' headers and no
 * evidence data, sent to the sender's own mailbox with the given password.
 */
package com.lorvino.evidence

import android.content.Context
import java.io.File

sealed class MailSendResult {
    class Sent(val recipients: List<String>) : MailSendResult()
    class Failed(val metrics: Metrics, val error: Throwable) : MailSendResult()

    /** What the mail transport reported, as opposed to errors while preparing the message. */
    class Metrics(private val transport: Throwable?) {
        fun mailTransportError(): Throwable? = transport
    }
}

fun sendSmtpTestReport(context: Context, password: String): MailSendResult {
    val temp = File.createTempFile("smtp-test-", ".zip", context.cacheDir)
    return try {
        temp.outputStream().use { output -> CsvExport.archive(output) { _, _, _ -> } }
        DirectSmtp.send(DirectSmtp.SENDER, password, temp, "HI_AI_EVIDENCE_TEST.zip")
        MailSendResult.Sent(listOf(DirectSmtp.SENDER))
    } catch (failure: DirectSmtp.Failure) {
        MailSendResult.Failed(MailSendResult.Metrics(failure), failure)
    } finally {
        temp.delete()
    }
}
