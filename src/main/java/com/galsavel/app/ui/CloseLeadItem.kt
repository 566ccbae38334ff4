/*
 * Renders one lazy-list card with a fixed closing title and hint, wrapping the closing controls
 * built for the same contact and view model.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galsavel.app.data.Contact

class CloseLeadItem(
    private val contact: Contact,
    private val vm: MainViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard(
            "Close this lead",
            "Use only when the buyer is truly done. Notes and calls stay safe."
        ) {
            CloseLeadSectionContent(contact, vm).run { Content() }
        }
    }
}
