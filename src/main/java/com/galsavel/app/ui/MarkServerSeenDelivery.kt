package com.galsavel.app.ui

import android.content.Context
import com.galsavel.app.data.Repository

/** Runs the repository's server-seen delivery call and returns its result. */
suspend fun markServerSeenDelivery(ctx: Context) = Repository.serverSeenDelivery(ctx)
