package com.lorvino.evidence

import androidx.compose.ui.graphics.ImageBitmap

private data class PhotoPreview(val jpeg: ByteArray, val image: ImageBitmap)
