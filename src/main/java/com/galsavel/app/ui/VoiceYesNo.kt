package com.galsavel.app.ui

/** How a spoken reply reads: yes, no, or neither. */

enum class VoiceYesNo { Yes, No, Other }
