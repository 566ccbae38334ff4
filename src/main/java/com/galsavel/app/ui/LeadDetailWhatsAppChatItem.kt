/*
 * Shows the WhatsApp chat card for one lead in a lazy list item. It passes the lead-detail
 * WhatsApp data, the loading and failure flags and the capture state, all read from AppState, so
 * changes to them recompose the card. It also passes an action that opens WhatsApp for the
 * contact's phone.
 */
package com.galsavel.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.galsavel.app.data.Contact

internal class LeadDetailWhatsAppChatItem(
    private val contact: Contact,
    private val context: Context,
    private val app: State<AppState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {

                                        // The open action is remembered, keyed by context and
                                        // contact, so it is rebuilt only when either changes. It
                                        // passes the phone and no message text.
                                        WhatsAppChatCard(
                                            contactId = contact.id,
                                            waData = app.value.leadDetailWa,
                                            loading = app.value.leadDetailWaLoading,
                                            failed = app.value.leadDetailWaFailed,
                                            capture = app.value.capture,
                                            onOpenWhatsApp = remember(context, contact) {
                                                { openWhatsAppLocal(context, contact.phone) }
                                            },
                                        )
    }
}
