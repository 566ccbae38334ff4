/*
 * Holds a view model, six strings and an optional number; invoke passes them, with its argument
 * cast to a list, to applyLeadResult.
 */
package com.galsavel.app.ui

class MainViewModelApplyLeadSyntheticLambda(
    val first: String,
    val viewModel: MainViewModel,
    val second: String,
    val third: String,
    val fourth: String,
    val fifth: String,
    val sixth: String,
    val value: Double?,
) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? =
        applyLeadResult(
            first, viewModel, second, third, fourth, fifth, sixth, value, it as List<*>,
        )
}
