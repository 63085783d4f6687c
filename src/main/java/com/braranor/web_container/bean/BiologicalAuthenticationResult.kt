/*
 * Immutable holder for the single result string of a biometric authentication.
 */
package com.braranor.web_container.bean

data class BiologicalAuthenticationResult(val result: String)
