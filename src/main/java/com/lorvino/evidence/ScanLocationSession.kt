/*
 * Runs at most one location fix at a time and reports each outcome through publish. begin, reset
 * and cancel all clear the pending token.
 */
package com.lorvino.evidence

class ScanLocationSession(
    private val start: ((GpsResult) -> Unit) -> Unit,
    private val stop: () -> Unit,
    private val publish: (GpsResult?) -> Unit,
) {
    /**
     * Marks the pending fix. A callback publishes only while its token is still current, so late
     * results after cancel, reset or a newer begin are dropped.
     */
    private var activeToken: Any? = null

    fun begin(validIdentity: Boolean, foreground: Boolean) {
        reset()
        if (!validIdentity) return
        // Outside the foreground, no fix is started and CANCELLED is published at once.
        if (!foreground) {
            publish(GpsResult.Unavailable(GpsResult.Reason.CANCELLED))
            return
        }
        val token = Any()
        activeToken = token
        start { result ->
            if (activeToken === token) {
                activeToken = null
                publish(result)
            }
        }
    }

    fun cancel() {
        if (activeToken == null) return
        activeToken = null
        stop()
        publish(GpsResult.Unavailable(GpsResult.Reason.CANCELLED))
    }

    fun reset() {
        dispose()
        publish(null)
    }

    fun dispose() {
        activeToken = null
        stop()
    }
}
