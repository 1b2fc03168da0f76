package com.dallevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.dallevan.app.navigation.MangoNavHost
import com.dallevan.app.ui.theme.DalleVanTheme

/** The app's one activity: the navigation host in the app's theme. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DalleVanTheme {
                MangoNavHost()
            }
        }
    }
}
