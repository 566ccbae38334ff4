package com.galsavel.app.ui

/** Where the shift stands. */
enum class ShiftState { NOT_IN, ON_SHIFT, DONE }
