package it.dorbeno.webcam

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Avvia l'app sotto Robolectric e la tiene su per -Dsecondi=N (60 se manca). Fa solo la parte
 * dell'host (Banco: permessi, fotocamera, codificatori e microfono dei shadow, creazione del
 * servizio) e preme "Avvia" sulla schermata. Non è un test: surefire lo esegue solo con -Dtest=Esempio.
 */
@RunWith(RobolectricTestRunner::class)
class Esempio : Banco() {
    @get:Rule(order = 1) val regola = createAndroidComposeRule<MainActivity>()

    @Test fun inOnda() {
        regola.onNodeWithText("Avvia").performClick()
        creaServizio()
        val imp = Impostazioni(app)
        println("In onda: rtsp://${imp.utente}:${imp.password}@127.0.0.1:${imp.porta}/live e http://127.0.0.1:${imp.portaWeb}/")
        val fine = System.currentTimeMillis() + 1000 * (System.getProperty("secondi")?.toLongOrNull() ?: 60)
        while (System.currentTimeMillis() < fine) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
        }
    }
}
