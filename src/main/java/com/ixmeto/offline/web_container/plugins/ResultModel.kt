/*
 * Holds a status string and the string map sent back to pages.
 */
package com.ixmeto.offline.web_container.plugins

data class ResultModel(val status: String, val result: Map<String, String>) {

}
