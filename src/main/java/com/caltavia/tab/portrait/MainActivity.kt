/*
 * Hosts the app's Compose UI: on creation it sets PairingOrPlayerScreen as the activity's whole
 * content, with no other views.
 */
package com.caltavia.tab.portrait

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.caltavia.tab.portrait.ui.PairingOrPlayerScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { PairingOrPlayerScreen() }
    }
}
