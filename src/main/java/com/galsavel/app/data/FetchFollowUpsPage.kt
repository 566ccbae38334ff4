package com.galsavel.app.data

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order

internal suspend fun fetchFollowUpsPage(
    uid: String,
    includeDone: Boolean,
    rangeFrom: Long,
    rangeTo: Long,
) = Repository.client.from("follow_ups").select {
    filter {
        eq("salesperson_id", uid)
        if (!includeDone) eq("status", "pending")
    }
    // id breaks ties on equal due_at so pages stay stable; range is inclusive, so 0..19 yields 20
    // rows.
    order("due_at", Order.ASCENDING); order("id", Order.ASCENDING); range(rangeFrom, rangeTo)
}.decodeList<FollowUp>()
