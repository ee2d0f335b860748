package it.dorbeno.webcam

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AudioTest : Banco() {

    @Test fun ilBrowserRiceveIlMicrofono() {
        microfono(7)
        avviaServizio()
        val c = apri("/audio.pcm")
        assertEquals(200, c.responseCode)
        assertTrue(c.inputStream.readNBytes(4096).all { it.toInt() == 7 })
        c.disconnect()
    }

    @Test fun rtspRiceveLAudioAac() {
        avviaServizio()
        ClientRtsp().use {
            val auth = "Authorization: ${credenziali()}"
            val setup = it.richiesta("SETUP", "rtsp://127.0.0.1/live/trackID=1", auth, "Transport: RTP/AVP/TCP;unicast;interleaved=2-3")
            assertEquals("RTSP/1.0 200 OK", setup[0])
            it.richiesta("PLAY", "rtsp://127.0.0.1/live/", auth)
            val (canale, rtp) = it.pacchetto()
            assertEquals(2, canale)
            assertEquals(97, rtp[1].toInt() and 0x7f)
        }
    }

    @Test fun senzaAudioNienteMicrofono() {
        Impostazioni(app).audio = false
        val s = avviaServizio()
        assertNull(ReflectionHelpers.getField<Thread?>(s, "microfono"))
        assertEquals(503 to "Audio disattivato", http("/audio.pcm"))
        ClientRtsp().use {
            val risposta = it.richiesta("SETUP", "rtsp://127.0.0.1/live/trackID=1", "Authorization: ${credenziali()}",
                "Transport: RTP/AVP/TCP;unicast;interleaved=2-3")
            assertEquals("RTSP/1.0 404 Not Found", risposta[0])
        }
    }
}
