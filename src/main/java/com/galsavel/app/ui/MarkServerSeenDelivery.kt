package com.galsavel.app.ui

import android.content.Context
import com.galsavel.app.data.Repository
import com.galsavel.app.data.serverSeenDelivery

/** Runs the repository's server-seen delivery call and returns its result. */
suspend fun markServerSeenDelivery(ctx: Context) = Repository.serverSeenDelivery(ctx)
