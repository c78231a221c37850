/*
 * Pairs encoded JPEG bytes with their decoded Compose bitmap for preview.
 */
package com.lorvino.evidence

import androidx.compose.ui.graphics.ImageBitmap

internal data class PhotoPreview(val jpeg: ByteArray, val image: ImageBitmap)
