package com.galsavel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.galsavel.app.ui.AppTheme

/** The launcher activity: the whole app is one Compose tree inside [AppTheme]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_GalsaVel)
        super.onCreate(savedInstanceState)
        setContent { AppTheme { Text(stringResource(R.string.app_name)) } }
    }
}
