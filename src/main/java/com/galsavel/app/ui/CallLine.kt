/*
 * Pairs one line of text with the CallTopic it falls under.
 */
package com.galsavel.app.ui

data class CallLine(val topic: CallTopic, val text: String)
