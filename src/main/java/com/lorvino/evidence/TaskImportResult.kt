/*
 * The three outcomes of an import: a new insert, an update, or no change.
 */
package com.lorvino.evidence

enum class TaskImportResult { INSERTED, UPDATED, UNCHANGED }
