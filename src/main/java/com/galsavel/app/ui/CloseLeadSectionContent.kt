/*
 * Shows funnel exit choices for one contact and passes the picked key to the view model.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galsavel.app.data.Contact

class CloseLeadSectionContent(
    private val contact: Contact,
    private val vm: MainViewModel
) {
    @Composable
    fun ColumnScope.Content() {
            FunnelExits(
            contactStatus = contact.status,
            dark = true,
            onApply = remember(contact, vm) {
                { key: String -> contact.id?.let { vm.applyLead(it, key, null, null, null, null, null, null) } }
            }
        )
    }
}
