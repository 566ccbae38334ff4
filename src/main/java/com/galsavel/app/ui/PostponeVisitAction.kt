/*
 * Captures one postpone request's time, lead id and note as an (AppState) -> AppState function.
 */
package com.galsavel.app.ui

/**
 * State update applied by [MainViewModel.postponeVisit].
 */
internal class PostponeVisitAction(
    private val model: MainViewModel,
    private val millis: Long,
    private val contactId: String,
    private val note: String,
) : (AppState) -> AppState {
    /**
     * Works from whatever state is passed in at each call, not from a state captured at
     * construction.
     */
    override fun invoke(st: AppState): AppState =
        model.postponeVisitState(millis, contactId, note, st)
}
