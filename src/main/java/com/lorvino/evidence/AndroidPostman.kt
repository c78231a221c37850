/*
 * Client for one HTTPS sync server: it uploads evidence packets, polls their acknowledgement,
 * fetches the latest registry and relays task traffic. Every call goes through request, which
 * picks GET, a data POST or an empty acknowledgement POST, rejects unexpected status codes and
 * buffers a body only on 200 or 201. Callers then check the status, the content type and the
 * SHA-256 values the server echoes back, and they throw on any mismatch.
 */
package com.lorvino.evidence

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal class AndroidPostman(private val token: String) {
    private val endpoint = "https://api.sync-server.example/easy-sync-test.php"

    // Request bodies and response bodies are both limited to 1 MiB.
    private fun request(op:String, body:ByteArray?=null, hash:String?=null, task:Boolean=false, taskAck:String?=null):TaskHttpReply {
        val connection = syncUrl("$endpoint?op=$op").openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects=false
            connection.connectTimeout=15000
            connection.readTimeout=25000
            connection.useCaches=false
            connection.setRequestProperty("X-Evidence-Token",token)
            connection.setRequestProperty("Cache-Control","no-cache")
            // Acknowledgement mode sends an empty POST whose header carries only a 64-character
            // lowercase hex digest, and it is allowed only for task requests with no body or hash.
            if(taskAck!=null){check(task&&body==null&&hash==null&&taskAck.matches(Regex("[0-9a-f]{64}")));connection.requestMethod="POST";connection.doOutput=true;connection.setRequestProperty("X-Evidence-SHA256",taskAck);connection.setFixedLengthStreamingMode(0);connection.outputStream.close()}
            else if(body==null){connection.requestMethod="GET"}else{check(body.size in 1..1048576&&hash==syncSha(body));connection.requestMethod="POST";connection.doOutput=true;connection.setRequestProperty("Content-Type","application/zip");connection.setRequestProperty("X-Evidence-SHA256",hash);connection.setFixedLengthStreamingMode(body.size);connection.outputStream.use{it.write(body)}}
            // Task calls also accept 403 and 409 and leave them to the caller, and 404 always
            // passes through.
            val accepted=if(task)listOf(200,201,403,409,404) else listOf(200,201,404)
            val code=connection.responseCode
            check(code in accepted){"POSTMAN HTTP $code"}
            val output=ByteArrayOutputStream()
            if(code==200||code==201){connection.inputStream.use{input->
                val buffer=ByteArray(8192);var total=0
                // The cap is checked after each chunk is added, so exactly 1048576 bytes passes
                // and one more byte throws.
                while(true){val count=input.read(buffer);if(count<0)break;total+=count;check(total<=1048576){"Překročen limit odpovědi serveru."};output.write(buffer,0,count)}
            }}
            // Parameters are dropped, so "application/json; charset=utf-8" becomes
            // "application/json", and a missing header becomes empty.
            val type=connection.contentType.orEmpty().substringBefore(";").trim()
            return TaskHttpReply(code,type,connection.getHeaderField("X-Evidence-SHA256"),connection.getHeaderField("X-Evidence-Revision"),output.toByteArray())
        } finally {
            connection.disconnect()
        }
    }

    private fun json(reply:TaskHttpReply):JSONObject{check(reply.type=="application/json");return JSONObject(String(reply.bytes,Charsets.UTF_8))}
    fun tasks(context: Context, device: String): String {
        return TaskDelivery.receive(context, device) { operation, acknowledgement ->
            request(operation, task = true, taskAck = acknowledgement)
        }
    }

    fun upload(packet: SyncPacket) {
        val reply = request("evidence_put&id=${packet.id}", packet.bytes, packet.hash)

        check(reply.code == 200 || reply.code == 201)

        val doc=json(reply)
        check(doc.getString("sha256")==packet.hash)
        // A 201 reply must report a fresh store and a 200 reply an existing one, while the check
        // above already rejects a 404.
        check(doc.getString("status")==if(reply.code==201)"STORED" else "ALREADY_STORED")
    }

    fun acknowledged(packet: SyncPacket): Boolean {
        val reply=request("ack_get&id=${packet.id}")
        if(reply.code==404)return false
        check(reply.code==200)
        val doc=json(reply)
        check(doc.getString("status")=="ACK-W"&&doc.getString("sha256")==packet.hash)
        return true
    }

    fun registry(context: Context): RegistryZipPacket? {
        val reply = request("registry_latest")
        if (reply.code == 404) {
            // A missing server registry is tolerated only while nothing is stored locally;
            // otherwise this throws and the local registry stays unchanged.
            check(RegistryReadStore(context).status() is RegistryReadResult.NotReady) {
                "Server nemá registr; lokální registr nebyl změněn."
            }
            return null
        }
        check(reply.code == 200) { "Server nemá dostupný registr." }
        check(reply.type == "application/zip")
        check(reply.hash == syncSha(reply.bytes))
        val packet = RegistryZip.read(ByteArrayInputStream(reply.bytes), context.cacheDir)
        // The revision header must parse as a number equal to the revision recorded inside the
        // zip.
        check(reply.revision?.toLongOrNull() == packet.metadata.revision) {
            "Nesouhlasí revize registru."
        }
        return packet
    }
}
