/*
 * Enumerates the editable operator fields: id, names, phone and email.
 */
package com.lorvino.evidence

enum class OperatorField { ID, FIRST_NAME, LAST_NAME, PHONE, EMAIL }
