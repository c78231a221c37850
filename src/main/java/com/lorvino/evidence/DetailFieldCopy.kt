/*
 * Puts a field's string form on the clipboard as plain text, suspending until the entry is set.
 */
package com.lorvino.evidence

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal suspend fun copyDetailField(label: String, value: Any,
    clipboard: Clipboard) {
    clipboard.setClipEntry(ClipEntry(
        ClipData.newPlainText(label, value.toString())))
}
