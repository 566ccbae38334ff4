package com.galsavel.app.ui

/** A spoken stop/skip word, applied to whichever step the queue is on. */
enum class VoiceCommand { Skip, Stop }
