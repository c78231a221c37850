/*
 * Plays the short inventory tone for a scan status: the acknowledge tone for a saved scan and the
 * error tone for every other status. Without a tone generator nothing plays.
 */
package com.lorvino.evidence

import android.media.ToneGenerator

internal fun playTone(tone: ToneGenerator?, status: InventoryScanStatus) {
    tone?.startTone(if (status == InventoryScanStatus.SAVED) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK, 150)
}
