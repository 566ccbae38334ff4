package com.galsavel.app.ui

/**
 * Reply kinds; reordering constants changes their ordinal values and ordering.
 */
internal enum class CallReply { Start, Yes, End, Question }
