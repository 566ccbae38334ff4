package com.galsavel.app.notify

import android.content.Context
import com.galsavel.app.data.Contact
import com.galsavel.app.ui.prettyName

/**
 * The user's leads kept on the device by number, so a lead's name can be told when they ring even
 * while the app has no connection.
 */
object LeadRing {
    private const val PREFS = "lead_ring"

    /** Replaces the kept leads with [leads]: the last ten digits of each number to the lead's name. */
    fun cache(context: Context, leads: List<Contact>) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear()
        leads.forEach { c ->
            val digits = c.phone.filter(Char::isDigit).takeLast(10)
            if (digits.isNotEmpty()) edit.putString(digits, prettyName(c.name) ?: c.phone)
        }
        edit.apply()
    }
}
