/*
 * Names the two task outcomes this code uses: approved and cancelled.
 */
package com.lorvino.evidence

enum class TaskStatus { APPROVED, CANCELLED }
