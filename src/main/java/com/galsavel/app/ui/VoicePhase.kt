package com.galsavel.app.ui

/** Which half of the voice session is running. */

enum class VoicePhase { Brief, Visits }
