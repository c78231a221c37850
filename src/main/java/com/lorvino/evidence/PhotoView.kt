package com.lorvino.evidence

import androidx.compose.ui.graphics.ImageBitmap

private data class PhotoView(val photo: OperatorPhoto?, val image: ImageBitmap?)
