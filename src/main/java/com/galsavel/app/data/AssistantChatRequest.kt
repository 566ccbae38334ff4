/*
 * Configures a Ktor request as a POST call to a Supabase edge function. Supplied headers go in
 * first, then an x-region header from preRegion, then the JSON-encoded body, and finally an
 * x-region header from region.
 */
package com.galsavel.app.data

import io.github.jan.supabase.functions.FunctionRegion
import io.github.jan.supabase.functions.Functions
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.Headers
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

/** Request block for a POST edge-function call with a serialized JSON body. */
class AssistantChatRequest(
    private val region: FunctionRegion,
    private val headers: Headers,
    private val preRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        request.headers.appendAll(headers)
        request.header("x-region", preRegion.value)
        // The body is encoded with JsonObject type information whatever its runtime type.
        val encoded = functions.serializer.encode(typeOf<JsonObject>(), body)
        // A null encoding sends NullBody instead; in both branches the body type is recorded as
        // String.
        if (encoded == null) {
            request.body = NullBody
            request.bodyType = TypeInfo(String::class, typeOf<String>())
        } else {
            request.body = encoded
            request.bodyType = TypeInfo(String::class, typeOf<String>())
        }
        request.header("x-region", region.value)
    }
}
