package com.galsavel.app.data

import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The company check of a scan: which of these phone keys ([ScanListParser.key]) the company already holds,
 * each with what it is to the caller ("dnc", "mine", "team").
 */
suspend fun Repository.scanKnownPhones(keys: List<String>): Map<String, String> =
    client.postgrest.rpc("scan_known_phones", buildJsonObject { putJsonArray("p_phones") { keys.forEach { add(it) } } })
        .decodeAs<JsonObject>().mapValues { it.value.jsonPrimitive.content }

/**
 * Adds scanned rows (name to 10-digit phone) as the caller's new leads, with [source] as their source and
 * [project] as their project of interest. The keys of the numbers it skipped, as the company holds them by now.
 */
suspend fun Repository.addScannedLeads(rows: List<Pair<String, String>>, source: String, project: String?): Set<String> =
    client.postgrest.rpc("add_scanned_leads", buildJsonObject {
        putJsonArray("p_rows") { rows.forEach { (name, phone) -> addJsonObject { put("name", name); put("phone", phone) } } }
        put("p_source", source); put("p_project", project)
    }).decodeAs<List<String>>().toSet()
