package com.galsavel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.galsavel.app.ui.AppRoot
import com.galsavel.app.ui.AppTheme
import com.galsavel.app.fcm.SalesFirebaseMessagingService
import com.galsavel.app.ui.MainViewModel
import com.galsavel.app.ui.openLeadDetail

/** The launcher activity: the whole app is one Compose tree inside [AppTheme]. */
class MainActivity : ComponentActivity() {
    private val vm: MainViewModel by viewModels()
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_GalsaVel)
        super.onCreate(savedInstanceState)
        setContent { AppTheme { AppRoot(vm) } }
        openNotifiedLead(intent)
        if (savedInstanceState == null) askToNotify()
    }

    /** On Android 13+ notifications need the user's yes: asked for when not given yet. */
    private fun askToNotify() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val post = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, post) != PackageManager.PERMISSION_GRANTED) askNotifications.launch(post)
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
