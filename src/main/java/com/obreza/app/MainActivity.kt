package com.obreza.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

class MainActivity : ComponentActivity() {
    val screenStack = mutableStateListOf("SPLASH")
    val identityState = mutableStateOf<DeviceIdentity?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val db = AppDatabase.getDatabase(this)
        val identity = DeviceIdentityStore(this).current().also { identityState.value = it }
        setContent {
            SplashScreen(
                db = db,
                deviceMacAddress = identity.macAddress,
                deviceKey = identity.deviceKey,
                onPlaylistFound = { _, _ -> },
                onSplashFinish = { }
            )
        }
    }
}
