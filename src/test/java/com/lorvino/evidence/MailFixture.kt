package com.lorvino.evidence

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

// GreenMail, the SMTP stand-in: SMTPS on a free local port with the localhost key store of stubs/,
// the app pointed at it (hiai.smtp), and the sender's mailbox with its password. GreenMail's server
// socket enables cipher suites that Robolectric's Conscrypt refuses: its users run on the JDK's TLS
// (@ConscryptMode(OFF)).
internal fun startMail(): GreenMail {
    System.setProperty("greenmail.tls.keystore.file", "stubs/localhost.p12")
    return GreenMail(ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTPS).dynamicPort()).apply {
        start()
        setUser(DirectSmtp.SENDER, DirectSmtp.SENDER, MAIL_PASSWORD)
        System.setProperty("hiai.smtp", "localhost:${smtps.port}")
    }
}

internal const val MAIL_PASSWORD = "tajne-heslo-1"
