package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

internal suspend fun fetchLeadsPage(
    uid: String,
    rangeFrom: Long,
    rangeTo: Long,
) = Repository.client.from("contacts").select {
    // Newest updates first; id breaks equal-timestamp ties so range pages don't shift.
    filter { eq("salesperson_id", uid) }; order("updated_at", Order.DESCENDING); order("id", Order.DESCENDING)
    range(rangeFrom, rangeTo)
}.decodeList<Contact>()
