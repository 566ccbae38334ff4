package com.galsavel.app.ui

import android.app.Application
import com.galsavel.app.data.DeviceCall
import com.galsavel.app.data.DeviceRecents

/** Reads the latest calls from the device's call log; on an error, an empty list. */
fun MainViewModel.readDeviceRecents(): List<DeviceCall> =
    runCatching { DeviceRecents.read(getApplication<Application>()) }.getOrElse { emptyList() }
