/*
 * Holds six captured values as an AppState-to-AppState function that passes them, with the current
 * state, to loadLeadsLambda.
 */
package com.galsavel.app.ui

internal class LoadLeadsLambda1(
    private val result: Result<*>,
    private val index: Int,
    private val model: MainViewModel,
    private val otherResult: Result<*>,
    private val list: List<*>,
    private val otherList: List<*>,
) : (AppState) -> AppState {
    /**
     * Arguments are passed by position with state last, so swapping the two results or the two
     * lists would swap them there too.
     */
    override fun invoke(state: AppState): AppState =
        loadLeadsLambda(result, index, model, otherResult, list, otherList, state)
}
