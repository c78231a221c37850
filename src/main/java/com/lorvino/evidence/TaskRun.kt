/*
 * Holds one task run's revision, state, optional session, timestamps and note.
 */
package com.lorvino.evidence

data class TaskRun(val revision:Long,val status:RunState,val sessionId:String?,val startedAt:Long,val finishedAt:Long?,val note:String)
