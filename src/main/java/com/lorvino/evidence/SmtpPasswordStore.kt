/*
 * Keeps the password of the sender's mailbox in noBackupFilesDir, sealed with an AES key of the
 * Android keystore as the sync access key is. It is a setting: a deactivation keeps the file and
 * its key. Each save is read back before it returns.
 */
package com.lorvino.evidence

import android.content.Context

class SmtpPasswordStore(context: Context) {
    private val file = noBackupFile(context, "smtp-password-v1.bin")

    fun save(value: String) {
        require(value.length in 1..1024 && value.none { it == '\u0000' || it == '\r' || it == '\n' }) {
            "SMTP heslo musí mít 1 až 1024 znaků bez konce řádku."
        }
        sealedWrite(file, "hiai-evidence-smtp-password-v1", value.toByteArray(Charsets.UTF_8))
        check(load() == value)
    }

    fun load(): String? = sealedRead(file, "hiai-evidence-smtp-password-v1")?.toString(Charsets.UTF_8)
}
