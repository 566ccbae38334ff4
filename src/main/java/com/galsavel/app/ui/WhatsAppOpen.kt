package com.galsavel.app.ui

import android.content.Context
import com.galsavel.app.data.WhatsAppLauncher

/** Opens WhatsApp on the chat with [phone], with [text] typed in when given. */
fun openWhatsAppLocal(context: Context, phone: String, text: String? = null) = WhatsAppLauncher.open(context, phone, text)
