/*
 * Pairs an optional operator photo with an optional Compose bitmap.
 */
package com.lorvino.evidence

import androidx.compose.ui.graphics.ImageBitmap

internal data class PhotoView(val photo: OperatorPhoto?, val image: ImageBitmap?)
