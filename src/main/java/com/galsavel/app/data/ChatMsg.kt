package com.galsavel.app.data

/** One message of the assistant chat: who said it ("user" or "assistant") and the text. */
data class ChatMsg(
    val role: String,
    val text: String,
)
