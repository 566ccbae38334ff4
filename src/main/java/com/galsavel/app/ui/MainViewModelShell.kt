package com.galsavel.app.ui

/** Clears the message and the error the shell shows. */
fun MainViewModel.clearMessage() = set { it.copy(message = null, error = null) }

/** Opens the settings sheet (showSettings). */
fun MainViewModel.openSettings() = set { it.copy(showSettings = true) }

/** Opens the add-lead sheet (showAddLead). */
fun MainViewModel.openAddLead() = set { it.copy(showAddLead = true) }

/** Opens the scan-a-list screen (showScanList). */
fun MainViewModel.openScanList() = set { it.copy(showScanList = true) }

/** The coach switch in the drawer; it is [AppState.coachOn]. */
var MainViewModel.coachOn: Boolean
    get() = state.value.coachOn
    set(value) {
        set { it.copy(coachOn = value) }
    }
