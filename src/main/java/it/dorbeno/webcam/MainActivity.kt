package it.dorbeno.webcam

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** Schermo sempre acceso mentre l'app è in primo piano.
 *  Modalità "schermo spento": luminosità minima, il flusso resta attivo. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag holds only while this window is visible; once the app leaves the screen, the
        // system timeout applies again.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { MainActivityUi() }
    }

    /** Schermo "spento" ma flusso attivo: 0.01 è la luminosità minima, -1 ripristina quella di sistema. */
    fun oscura(si: Boolean) {
        val lp = window.attributes
        lp.screenBrightness = if (si) 0.01f else -1f
        window.attributes = lp
    }
}
