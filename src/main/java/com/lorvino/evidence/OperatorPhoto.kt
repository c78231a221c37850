/*
 * Holds one identity's portrait as a revisioned JPEG with its SHA-256. restore rebuilds a stored
 * value and requires the bytes and the hash to be both absent, or both present and matching.
 * change derives the next value from the previous one. Every value that change creates goes
 * through restore, so fresh and reloaded photos pass the same checks. Each real change raises the
 * revision by one, and the timestamp never drops below the previous one.
 */
package com.lorvino.evidence

/**
 * Operator-selected portrait tied to one identity. A photo change bumps the revision and
 * keeps the identity of the previous photo.
 */
internal class OperatorPhoto private constructor(
    val identity: PhotoIdentity,
    val revision: Long,
    private val content: ByteArray?,
    val sha256: String?,
    val updatedAtMs: Long
) {
    val hasPhoto: Boolean
        get() = content != null

    /**
     * Returns a copy, so callers cannot alter the held bytes, which must keep matching sha256.
     */
    fun jpegBytes(): ByteArray? = content?.copyOf()

    companion object {
        fun restore(
            identity: PhotoIdentity,
            revision: Long,
            jpeg: ByteArray?,
            sha256: String?,
            updatedAtMs: Long
        ): OperatorPhoto {
            // Revision 1 is the first real photo, because change counts from 0 when there is no
            // previous value.
            require(revision > 0L && updatedAtMs > 0L)
            // Copying first means the bytes that are checked and hashed here are the ones kept,
            // whatever the caller later does with its array.
            val copy = jpeg?.copyOf()
            if (copy == null) {
                require(sha256 == null)
            } else {
                OperatorPhotoRules.validateJpeg(copy)
                require(sha256 == OperatorPhotoRules.sha256(copy)) {
                    "Nesouhlas\u00ed SHA-256 fotografie."
                }
            }
            return OperatorPhoto(identity, revision, copy, sha256, updatedAtMs)
        }

        /**
         * Produces the next photo revision. Equal bytes, or clearing an absent photo, return
         * the previous photo unchanged, keeping its revision and timestamp.
         */
        fun change(
            identity: PhotoIdentity,
            previous: OperatorPhoto?,
            jpeg: ByteArray?,
            nowMs: Long
        ): OperatorPhoto? {
            require(previous == null || previous.identity == identity)
            require(nowMs > 0L)
            val next = jpeg?.copyOf()
            if (next == null) {
                // A missing previous value, or one that is already cleared, is returned as is, so
                // clearing twice does not raise the revision.
                return if (previous == null || !previous.hasPhoto) {
                    previous
                } else {
                    check(previous.revision < Long.MAX_VALUE) {
                        "Vy\u010derp\u00e1na revize fotografie."
                    }
                    // A clear is itself a revision: revision 4 with a photo becomes revision 5
                    // without one, and the hash becomes null along with the bytes.
                    restore(
                        identity = identity,
                        revision = previous.revision + 1L,
                        jpeg = null,
                        sha256 = null,
                        updatedAtMs = maxOf(nowMs, previous.updatedAtMs)
                    )
                }
            }
            OperatorPhotoRules.validateJpeg(next)
            if (previous?.content?.contentEquals(next) == true) return previous
            val previousRevision = previous?.revision ?: 0L
            check(previousRevision < Long.MAX_VALUE) {
                "Vy\u010derp\u00e1na revize fotografie."
            }
            // With no previous value this gives revision 1, and after revision 7 it gives 8.
            return restore(
                identity = identity,
                revision = previousRevision + 1L,
                jpeg = next,
                sha256 = OperatorPhotoRules.sha256(next),
                updatedAtMs = maxOf(
                    nowMs,
                    previous?.updatedAtMs ?: 0L
                )
            )
        }
    }
}
