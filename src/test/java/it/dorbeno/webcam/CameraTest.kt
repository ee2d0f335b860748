package it.dorbeno.webcam

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraTest : Banco() {

    /** La richiesta di cattura in corso, quando la sessione è pronta. */
    private fun richiesta(s: StreamService): CaptureRequest.Builder {
        aspetta { ReflectionHelpers.getField<CaptureRequest.Builder?>(s, "richiesta") != null }
        return ReflectionHelpers.getField(s, "richiesta")
    }

    @Test fun apreLaCameraScelta() {
        aggiungiCamera("1", CameraCharacteristics.LENS_FACING_FRONT, false)
        Impostazioni(app).cameraId = "1"
        val s = avviaServizio()
        richiesta(s)
        assertEquals("1", ReflectionHelpers.getField<CameraDevice>(s, "camera").id)
    }

    @Test fun iComandiDalVivoArrivanoAllaCattura() {
        val s = avviaServizio()
        val r = richiesta(s)
        assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO, r.get(CaptureRequest.CONTROL_AF_MODE))
        s.impostaZoom(2.5f)
        s.impostaFuoco(false, 4f)
        s.impostaTorcia(true)
        aspetta { r.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH }
        assertEquals(2.5f, r.get(CaptureRequest.CONTROL_ZOOM_RATIO))
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, r.get(CaptureRequest.CONTROL_AF_MODE))
        assertEquals(4f, r.get(CaptureRequest.LENS_FOCUS_DISTANCE))
        assertEquals(true, Stato.torcia.value)
        // Uno zoom oltre la portata della lente resta al massimo.
        s.impostaZoom(9f)
        aspetta { r.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 4f }
    }

    @Test fun fotoSingolaSenzaImmagini() {
        avviaServizio()
        assertEquals(503 to "Nessuna immagine", http("/snapshot.jpg"))
    }

    @Test fun cameraScollegataFermaTutto() {
        val s = avviaServizio()
        richiesta(s)
        shadowOf(sistema<CameraManager>()).triggerDisconnect()
        aspetta { Stato.errore.value != null }
        assertEquals("Fotocamera scollegata", Stato.errore.value)
        assertEquals(false, Stato.inOnda.value)
    }
}
