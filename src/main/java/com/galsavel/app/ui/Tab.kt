package com.galsavel.app.ui

/** Navigation tabs, each with a route and a display label. */
sealed class Tab(val route: String, val label: String) {
    /**
     * The route and label can differ: this route is "home" while the label reads "Dashboard".
     */
    data object Home : Tab("home", "Dashboard")
    data object Calls : Tab("calls", "Calls")
    data object Campaign : Tab("campaign", "Call List")
    data object Dialer : Tab("dialer", "Dialer")
    data object Leads : Tab("leads", "Leads")
    data object Team : Tab("team", "Reports")
}
