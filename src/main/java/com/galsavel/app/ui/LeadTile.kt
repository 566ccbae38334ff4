package com.galsavel.app.ui

import androidx.compose.runtime.Composable
import com.galsavel.app.data.Contact

// A lead's row of the Leads list: tileContent with the captured arguments.
class LeadTile(
    val contact: Contact,
    val reason: String,
    val memoryLine: String,
    val selected: Boolean,
    val selectMode: Boolean,
    val hot: Boolean,
    val overdue: Boolean,
    val waDrafting: Boolean,
    val onOpen: () -> Unit,
    val onDial: () -> Unit,
    val onSelect: () -> Unit,
    val onStartSelect: () -> Unit,
) {

    /** Draws the lead's row with the captured values. */
    @Composable
    operator fun invoke() {
        tileContent(contact, reason, memoryLine, selected, selectMode, hot, overdue, waDrafting, onOpen, onDial, onSelect, onStartSelect)
    }
}
