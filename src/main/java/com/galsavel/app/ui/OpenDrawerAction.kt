/*
 * Wraps opening the given drawer as a suspend block to run in a coroutine scope.
 */
package com.galsavel.app.ui

import androidx.compose.material3.DrawerState

import kotlinx.coroutines.CoroutineScope

private fun buildOpenDrawerAction(drawerState: DrawerState): suspend CoroutineScope.() -> Unit {
    return { drawerState.open() }
}
