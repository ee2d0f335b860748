package it.dorbeno.webcam

import android.Manifest
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class ServizioTest : Banco() {
    @get:Rule(order = 1) val regola = createAndroidComposeRule<MainActivity>()

    private fun clic(testo: String) = regola.onNodeWithText(testo).performScrollTo().performClick()

    private fun avviaDallaSchermata() {
        clic("Avvia")
        creaServizio()
        aspetta { Stato.inOnda.value }
        regola.onNodeWithText("In onda").assertExists()
    }

    @Test fun avviaEServeConLeCredenziali() {
        avviaDallaSchermata()
        regola.onNodeWithText("Client collegati: 0").assertExists()
        val (codice, pagina) = http("/")
        assertEquals(200, codice)
        assertTrue(pagina.contains("/api/stato"))
        assertEquals(401, http("/", auth = null).first)
        ClientRtsp().use {
            assertEquals("RTSP/1.0 200 OK", it.richiesta("OPTIONS", "rtsp://127.0.0.1/live")[0])
            assertEquals("RTSP/1.0 401 Unauthorized", it.richiesta("DESCRIBE", "rtsp://127.0.0.1/live")[0])
        }
    }

    @Test fun fermaChiudeLePorte() {
        avviaDallaSchermata()
        clic("Ferma")
        distruggiServizio()
        regola.onNodeWithText("Fermo").assertExists()
        for (porta in listOf(8554, 8080))
            assertTrue(runCatching { Socket("127.0.0.1", porta).close() }.exceptionOrNull() is ConnectException)
        assertEquals(null, StreamService.istanza)
    }

    @Test fun applicaERiavviaUsaIValoriNuovi() {
        avviaDallaSchermata()
        clic("25"); clic("15")
        clic("Applica e riavvia")
        distruggiServizio()
        aspetta { shadowOf(app).peekNextStartedService() != null }
        creaServizio()
        aspetta { Stato.inOnda.value }
        assertTrue(http("/api/stato").second.contains("\"fps\":15"))
    }

    @Test fun portaOccupataMostraIlMotivo() {
        ServerSocket(8080).use {
            clic("Avvia")
            creaServizio()
            regola.onNodeWithText("Impossibile avviare", substring = true).assertExists()
            // Il server RTSP, partito prima, è stato chiuso.
            assertTrue(runCatching { Socket("127.0.0.1", 8554).close() }.exceptionOrNull() is ConnectException)
            assertEquals(false, Stato.inOnda.value)
        }
    }

    @Test fun luminositaMinimaInOnda() {
        Impostazioni(app).oscura = true
        regola.activityRule.scenario.recreate()
        avviaDallaSchermata()
        regola.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF, regola.activity.window.attributes.screenBrightness)
        clic("Ferma")
        distruggiServizio()
        regola.waitForIdle()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, regola.activity.window.attributes.screenBrightness)
    }

    @Test fun permessiNegati() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        clic("Avvia")
        val richiesta = shadowOf(regola.activity).lastRequestedPermission
        regola.activity.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions,
            IntArray(richiesta.requestedPermissions.size) { -1 })
        regola.onNodeWithText("Servono i permessi per camera e microfono").assertExists()
    }
}
