/*
 * Content-type lookup that ignores its item and always returns null.
 */
package com.galsavel.app.ui

object CampaignDetailNoContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
