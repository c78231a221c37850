/*
 * Exception that carries an HTTP status code and puts it in its message.
 */
package com.lorvino.evidence

internal class UserHttpError(val code: Int) : Exception("USER HTTP $code")
