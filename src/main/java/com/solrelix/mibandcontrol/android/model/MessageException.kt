/*
 * Exception subclass that keeps the constructor's text in a private field.
 */
package com.solrelix.mibandcontrol.android.model

class MessageException(excMsg: String) : Exception() {

    private val errorMessage: String = excMsg
}
