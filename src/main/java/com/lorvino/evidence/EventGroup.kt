/*
 * Three categories that EventVisuals assigns each event type to.
 */
package com.lorvino.evidence

enum class EventGroup { LOGISTICS, CARE, EVIDENCE }
