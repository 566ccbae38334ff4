/*
 * Categories that sort timeline rows, with OTHER for anything unmatched.
 */
package com.galsavel.app.ui

internal enum class TlKind { CALL, WHATSAPP, NOTE, VISIT, OTHER }
