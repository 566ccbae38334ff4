package com.galsavel.app.ui

/**
 * Closed set of two constants, so a when over it needs only those two branches.
 */
enum class RecoAction { CALL, WHATSAPP }
