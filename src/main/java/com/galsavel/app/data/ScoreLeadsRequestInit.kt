/*
 * Sets up a function call as a POST request. It copies the given extra headers and adds an
 * x-region header from the request region. It then encodes the body into a string with the
 * Functions serializer, and finally appends the outer region header.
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
import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject

class ScoreLeadsRequestInit(
    private val region: FunctionRegion,
    private val extraHeaders: Headers,
    private val requestRegion: FunctionRegion,
    private val functions: Functions,
    private val body: Any,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        request.headers.appendAll(extraHeaders)
        // Because requestRegion is appended before region, the request carries two x-region values
        // in that order, after any that extraHeaders already held.
        request.header("x-region", requestRegion.value)
        // The body is encoded as a JsonObject type whatever its runtime class is; a null result
        // sends NullBody instead of a string.
        val encoded = functions.serializer.encode(typeOf<JsonObject>(), body)
        if (encoded == null) {
            request.body = NullBody
            val type = String::class
            var kotlinType: KType? = null
            try {
                kotlinType = typeOf<String>()
            } catch (e: Throwable) {
            }
            request.bodyType = TypeInfo(type, kotlinType)
        } else {
            request.body = encoded
            val type = String::class
            var kotlinType: KType? = null
            // If typeOf throws, kotlinType stays null and TypeInfo keeps only String::class, so
            // the body is still typed as a String.
            try {
                kotlinType = typeOf<String>()
            } catch (e: Throwable) {
            }
            request.bodyType = TypeInfo(type, kotlinType)
        }
        // The outer region header is added again after the request-level one.
        request.header("x-region", region.value)
    }
}
