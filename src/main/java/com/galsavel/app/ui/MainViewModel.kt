package com.galsavel.app.ui

/** Fallback text for when the due list can't be loaded. */
private const val WORK_DUE_UNAVAILABLE = "Could not load who is due. Pull down to try again."
