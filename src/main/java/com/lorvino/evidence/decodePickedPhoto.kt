/*
 * Turns a picked image into normalized JPEG bytes plus a Compose bitmap for previewing them.
 */
package com.lorvino.evidence

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes a picked photo into the normalized JPEG and its preview bitmap.
 * It does not touch Compose state.
 */
internal suspend fun decodePickedPhoto(
    context: Context,
    uri: Uri,
): PhotoPreview {
    val bytes = OperatorPhotoProcessor.normalize(context, uri)
    // Decoding the normalized bytes, not the uri, makes the preview match what gets stored.
    return PhotoPreview(
        jpeg = bytes,
        image = OperatorPhotoProcessor.decodeNormalized(bytes).asImageBitmap(),
    )
}
