/*
 * Loads the stored photo for the identity and converts it to a PhotoView.
 */
package com.lorvino.evidence

internal suspend fun loadAvatarPhoto(
    store: OperatorPhotoStore,
    identity: PhotoIdentity,
): PhotoView = store.load(identity).photoView()
