package com.galsavel.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CloudCallRequest(val customer_phone: String, val agent_id: String, val caller_id: String)
