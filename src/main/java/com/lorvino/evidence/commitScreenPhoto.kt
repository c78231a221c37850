package com.lorvino.evidence

/**
 * Commits [jpeg] under [revision] and returns the resulting [PhotoView].
 */
internal suspend fun commitScreenPhoto(
    store: OperatorPhotoStore,
    identity: PhotoIdentity,
    revision: Long?,
    jpeg: ByteArray?,
): PhotoView = store.change(identity, revision, jpeg).photoView()
