/*
 * Identity and write time of the single row used to verify storage.
 */
package com.lorvino.evidence

data class DatabaseProbe(val uuid: String, val writtenAtMillis: Long)
