/*
 * Turns a raw recording into a POST upload with a two-minute request and socket timeout. Call id,
 * source and duration travel as headers, and the bytes are sent as an octet-stream body. The
 * region header is written last.
 */
package com.galsavel.app.data

import io.github.jan.supabase.functions.FunctionRegion
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpMethod
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class UploadRecordingRequestInit(
    private val region: FunctionRegion,
    private val callLogId: String?,
    private val source: String?,
    private val durationSeconds: Int,
    private val bytes: ByteArray?,
) : Function1<HttpRequestBuilder, Unit> {
    override fun invoke(request: HttpRequestBuilder) {
        request.method = HttpMethod.Post
        request.timeout(UploadRecordingTimeout)
        // Ktor skips a header whose value is null, so a null callLogId or source simply leaves
        // that header off the request.
        request.header("x-call-id", callLogId)
        request.header("x-source", source)
        // The duration is sent as decimal text, for example 95 seconds becomes "95".
        request.header("x-duration", durationSeconds.toString())
        request.header("Content-Type", "application/octet-stream")
        val payload: Any? = bytes
        // Null bytes produce an empty NullBody, typed as ByteArray like a real payload.
        if (payload == null) {
            request.body = NullBody
            val type = ByteArray::class
            var kotlinType: KType? = null
            try {
                kotlinType = typeOf<ByteArray>()
            } catch (e: Throwable) {
            }
            request.bodyType = TypeInfo(type, kotlinType)
        } else if (payload is OutgoingContent) {
            request.body = payload
            request.bodyType = null
        } else {
            // Non-null bytes are set as the body with ByteArray type info, so they are sent
            // unchanged under the octet-stream content type.
            request.body = payload
            val type = ByteArray::class
            var kotlinType: KType? = null
            try {
                kotlinType = typeOf<ByteArray>()
            } catch (e: Throwable) {
            }
            request.bodyType = TypeInfo(type, kotlinType)
        }
        // This is the only x-region header here, unlike the function-call builders, which write it
        // twice.
        request.header("x-region", region.value)
    }
}
