package it.dorbeno.webcam

import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ApiTest : Banco() {

    private fun stato() = JSONObject(http("/api/stato").second)
    private fun imposta(q: String) = JSONObject(http("/api/set?$q", metodo = "POST").second)

    @Test fun loStatoHaICampiDellaPagina() {
        avviaServizio()
        val video = apri("/video")
        assertEquals(200, video.responseCode)
        aspetta { stato().getInt("spettatori") == 1 }
        val s = stato()
        assertEquals("0", s.getString("camera"))
        assertEquals("Posteriore", s.getJSONArray("camere").getJSONObject(0).getString("nome"))
        assertEquals(true, s.getBoolean("haFlash"))
        assertEquals(4.0, s.getDouble("zoomMax"), 0.0)
        assertEquals(10.0, s.getDouble("fuocoMax"), 0.0)
        assertEquals("1920x1080", s.getJSONArray("risoluzioni").getString(0))
        assertEquals(1280, s.getInt("larghezza"))
        assertEquals(25, s.getInt("fps"))
        for (campo in listOf("torcia", "fuocoAuto", "fuocoDist", "schermo", "zoomMin", "zoom", "altezza", "kbps", "audio"))
            assertTrue(campo, s.has(campo))
        video.disconnect()
    }

    @Test fun torciaEZoomAgisconoSubito() {
        avviaServizio()
        val s = imposta("torcia=1&zoom=2")
        assertEquals(false, s.getBoolean("riavvio"))
        assertEquals(true, s.getBoolean("torcia"))
        assertEquals(2.0, s.getDouble("zoom"), 0.0)
        assertEquals(2f, Impostazioni(app).zoom)
    }

    @Test fun fpsSalvaERiavvia() {
        val servizio = avviaServizio()
        val primo = ReflectionHelpers.getField<RtspServer>(servizio, "rtsp")
        val s = imposta("fps=15")
        assertEquals(true, s.getBoolean("riavvio"))
        assertEquals(15, Impostazioni(app).fps)
        aspetta { Stato.inOnda.value && ReflectionHelpers.getField<RtspServer?>(servizio, "rtsp").let { it != null && it !== primo } }
        assertEquals(15, stato().getInt("fps"))
    }

    @Test fun valoriRifiutatiNonCambianoNiente() {
        avviaServizio()
        val s = imposta("ris=640x480")
        assertEquals("Risoluzione non disponibile su questa camera", s.getString("errore"))
        assertEquals(1280, Impostazioni(app).larghezza)
        assertTrue(imposta("fps=15&kbps=99").has("errore"))
        assertEquals(25, Impostazioni(app).fps)
        // La pagina manda POST con X-EE: una GET non cambia niente.
        assertEquals(404, http("/api/set?fps=15").first)
    }

    @Test fun schermoSpentoEAccesoConLAmministratore() {
        avviaServizio()
        assertTrue(imposta("schermo=0").getString("errore").contains("spegnimento schermo"))
        shadowOf(sistema<DevicePolicyManager>()).setActiveAdmin(ComponentName(app, AdminRicevitore::class.java))
        assertTrue(imposta("schermo=0").isNull("errore"))
        assertTrue(sistema<KeyguardManager>().isKeyguardLocked)
        imposta("schermo=1")
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
