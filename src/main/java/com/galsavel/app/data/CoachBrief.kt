/*
 * Holds a slot label with its brief text, both required strings.
 */
package com.galsavel.app.data

data class CoachBrief(val slot: String, val content: String)
