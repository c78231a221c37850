/*
 * Holds operator field values as strings, each defaulting to empty.
 */
package com.lorvino.evidence

data class OperatorFields(val operatorId: String = "", val firstName: String = "", val lastName: String = "", val phone: String = "", val email: String = "")
