package com.galsavel.app.ui

import android.app.Application
import com.galsavel.app.data.DeviceCall
import com.galsavel.app.data.DeviceRecents

/** Достаёт последние звонки с устройства (журнал); при ошибке — пустой список. */
fun MainViewModel.readDeviceRecents(): List<DeviceCall> =
    runCatching { DeviceRecents.read(getApplication<Application>()) }.getOrElse { emptyList() }
