/*
 * Works as a request-builder block for calling a Supabase edge function over Ktor. When invoked,
 * it makes the request a POST, appends the given headers and region values, and encodes the body
 * with the serializer that the Functions client holds.
 */
package com.galsavel.app.data

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.util.reflect.typeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

class FetchSecondChanceRequest(
    private val region: FunctionRegion, private val headers: Headers,
    private val headerRegion: FunctionRegion, private val functions: Functions, private val body: Any,
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(dest: HttpRequestBuilder) {
        dest.method = HttpMethod.Post
        dest.headers.appendAll(headers)
        dest.header("x-region", headerRegion.value)
        functions.serializer.encode(typeOf<JsonObject>(), body).also {
                // A null encoding is replaced by NullBody, so the request goes out with no payload
                // instead of failing here.
                dest.body = it ?: NullBody
                dest.bodyType = typeInfo<String>()
            }
        dest.header("x-region", region.value)
    }
}
