/*
 * The states a run can be in: active, finished or cancelled.
 */
package com.lorvino.evidence

enum class RunState { ACTIVE, FINISHED, CANCELLED }
