package com.galsavel.app.data

/**
 * What the coach picked up from your calls: the [buyer], the line they used ([reply]),
 * and how many calls it was drawn from ([calls]).
 */
data class CoachLearned(
    val buyer: String,
    val reply: String,
    val calls: Int,
)
