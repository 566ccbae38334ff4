package com.galsavel.app.ui.design

/** The coach's mood. */
enum class CoachMood { Idle, Wave, Nod }
