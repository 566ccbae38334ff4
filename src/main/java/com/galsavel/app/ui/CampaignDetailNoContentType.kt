package com.galsavel.app.ui

import kotlin.jvm.internal.Lambda

/**
 * Ignores its argument and always returns null.
 */
object CampaignDetailNoContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
