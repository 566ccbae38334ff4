package com.galsavel.app.data

import io.github.jan.supabase.postgrest.postgrest

// ── Dashboard ───────────────────────────────────────────────────────

/** The signed-in user's plan for today: who to call now, promises, replies owed and visits, with the counts. */
suspend fun Repository.fetchDayPlan(): DayPlan = client.postgrest.rpc("day_plan").decodeAs<DayPlan>()
