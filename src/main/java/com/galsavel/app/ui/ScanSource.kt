package com.galsavel.app.ui

/** Where a scan comes from. */
enum class ScanSource { Camera, Photo, Paste }
