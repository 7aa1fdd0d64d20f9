/*
 * The launcher activity: loads the saved theme and shows the app's root composable.
 */
package id.zalvevo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import id.zalvevo.ui.TuneTheme
import id.zalvevo.ui.ZalvevoApp
import id.zalvevo.ui.ZalvevoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TuneTheme.load()
        setContent { ZalvevoTheme { ZalvevoApp() } }
    }
}
