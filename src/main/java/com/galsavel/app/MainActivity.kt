package com.galsavel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.galsavel.app.ui.AppRoot
import com.galsavel.app.ui.AppTheme
import com.galsavel.app.ui.MainViewModel

/** The launcher activity: the whole app is one Compose tree inside [AppTheme]. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_GalsaVel)
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot(vm) } }
    }
}
