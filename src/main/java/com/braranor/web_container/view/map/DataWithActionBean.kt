/*
 * Pairs a display string with a no-argument callback that runs when the row is tapped.
 */
package com.braranor.web_container.view.map

class DataWithActionBean(val data: String, val action: () -> Unit)
