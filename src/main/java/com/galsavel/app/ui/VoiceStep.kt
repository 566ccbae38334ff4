package com.galsavel.app.ui

/**
 * Where the conversation is, which is what the screen renders. [Speaking] is
 * the assistant talking. [Listening] is the mic open, waiting for the next
 * spoken word. [Thinking] is the reply being extracted. [Waiting] is held
 * without the mic. [Done] is the summary at the end.
 */
enum class VoiceStep { Speaking, Listening, Thinking, Waiting, Done }
