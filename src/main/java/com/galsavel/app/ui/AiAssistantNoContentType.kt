/*
 * A content-type function that returns null for every item it receives.
 */
package com.galsavel.app.ui

object AiAssistantNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
