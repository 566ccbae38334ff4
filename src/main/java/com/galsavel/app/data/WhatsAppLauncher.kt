package com.galsavel.app.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens WhatsApp, on this phone, on the chat with a number. */
object WhatsAppLauncher {
    /**
     * Opens the chat with [phone] with [text] typed in, ready to send. A 10-digit number is taken as
     * Indian. Without the WhatsApp app the same wa.me link opens wherever it can.
     */
    fun open(ctx: Context, phone: String, text: String) {
        val digits = phone.filter(Char::isDigit).let { if (it.length == 10) "91$it" else it }
        val link = Uri.parse("https://wa.me/$digits" + if (text.isEmpty()) "" else "?text=" + Uri.encode(text))
        val intent = Intent(Intent.ACTION_VIEW, link).setPackage("com.whatsapp").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            ctx.startActivity(intent.setPackage(null))
        }
    }
}
