/*
 * Shows one contact's sales funnel in a lazy list by wrapping FunnelContent in a SectionCard
 * titled "Sales funnel". The caller owns the mutable states and passes them through, so changes
 * FunnelContent makes to them reach the caller.
 */
package com.galsavel.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galsavel.app.data.Contact

/**
 * Lazy `item` wrapper around [FunnelContent]. Like [AiRecommendationItem], the call
 * site declares its data dependencies as constructor params.
 */
internal class FunnelSectionItem(
    private val contact: Contact,
    private val vm: MainViewModel,
    private val token: MutableState<String?>,
    private val funnelExpanded: MutableState<Boolean>,
    private val app: State<AppState>,
    private val visitOpen: MutableState<Boolean>,
    private val confirmMoveKey: MutableState<String?>,
    private val confirmClearVisit: MutableState<Boolean>,
    private val scheduleOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SectionCard("Sales funnel") {
            // Arguments are positional, and several have the same MutableState<Boolean> type, so
            // reordering them still compiles but mixes up the flags.
            FunnelContent(
                contact, vm, token, funnelExpanded, app, visitOpen,
                confirmMoveKey, confirmClearVisit, scheduleOpen
            )
        }
    }
}
