package com.galsavel.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.galsavel.app.ui.AppRoot
import com.galsavel.app.ui.AppTheme
import com.galsavel.app.fcm.SalesFirebaseMessagingService
import com.galsavel.app.ui.MainViewModel
import com.galsavel.app.ui.openLeadDetail

/** The launcher activity: the whole app is one Compose tree inside [AppTheme]. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_GalsaVel)
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot(vm) } }
        openNotifiedLead(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openNotifiedLead(intent)
    }

    /** A tapped notification names the lead to open. */
    private fun openNotifiedLead(intent: Intent?) {
        intent?.getStringExtra(SalesFirebaseMessagingService.EXTRA_CONTACT_ID)?.let { vm.openLeadDetail(it) }
    }
}
