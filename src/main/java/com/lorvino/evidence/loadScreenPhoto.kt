package com.lorvino.evidence

/** Loads an operator's profile photo decoded for display. */
internal suspend fun loadScreenPhoto(
    store: OperatorPhotoStore,
    identity: PhotoIdentity,
): PhotoView = store.load(identity).photoView()
