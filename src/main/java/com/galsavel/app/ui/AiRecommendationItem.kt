/*
 * Renders one contact's AI recommendation as a rounded white card in a lazy list. It looks up the
 * lead's work and memory in the shared AppState by contact id, turns them into a recommendation
 * with buildAiReco, and passes that to AiRecommendationBlock with a short first name and dial and
 * WhatsApp callbacks.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galsavel.app.data.Contact

/**
 * Lazy `item` showing the AI recommendation for the lead in a rounded white card.
 */
internal class AiRecommendationItem(
    private val contact: Contact,
    private val app: State<AppState>,
    private val vm: MainViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A contact without an id gets null work here, and null memory on the next line, and
        // buildAiReco still runs on those nulls.
        val work = contact.id?.let { app.value.workByLead[it] }
        val reco = buildAiReco(contact, work, contact.id?.let { app.value.memoryByLead[it] })
        // First word of the display name, falling back to the phone number
        val name = (prettyName(contact.name) ?: contact.phone).trim().substringBefore(' ')
        // The first padding sits before the clip and background, so it acts as an outer margin,
        // while the second padding comes after the white fill and insets the content inside the
        // card.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // WhatsApp drafting is shown only when the id is non-null and equals waDraftingId, so
            // two null ids never match; the WhatsApp callback does nothing for a contact without
            // an id.
            AiRecommendationBlock(
                reco = reco,
                firstName = name,
                waDrafting = contact.id != null && contact.id == app.value.waDraftingId,
                onDial = remember(vm, contact) { { vm.dialManual(contact.phone) } },
                onWhatsApp = remember(contact, vm) {
                    { contact.id?.let { vm.sendOwedWhatsApp(it, contact.phone) } }
                },
            )
        }
    }
}
