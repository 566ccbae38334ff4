package com.galsavel.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens WhatsApp itself (another app) on a chat with a number, with a message typed in. */
object WhatsAppLauncher {
    /**
     * Opens the chat with [phone] (its digits, country code first) with [text] typed in when there is
     * some. WhatsApp takes the link; where it is not installed the browser opens the same link.
     */
    fun open(context: Context, phone: String, text: String?) {
        val query = text?.takeIf { it.isNotBlank() }?.let { "?text=" + Uri.encode(it) }.orEmpty()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${phone.filter(Char::isDigit)}$query"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(Intent(link).setPackage("com.whatsapp")) }
            .onFailure { runCatching { context.startActivity(link) } }
    }
}
