/*
 * Record, device, revision and elapsed time that requireMovement validates.
 */
package com.lorvino.evidence

data class SpMoveProof(
    val recordId:String,
    val device:String,
    val revision:Long,
    val elapsed:Long
)
