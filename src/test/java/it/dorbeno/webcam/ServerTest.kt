package it.dorbeno.webcam

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.Base64

/** I due server con i dati che darebbero la fotocamera e il codificatore, che qui nessun shadow produce. */
@RunWith(RobolectricTestRunner::class)
class ServerTest : Banco() {
    private val auth = "Basic " + Base64.getEncoder().encodeToString("u:p".toByteArray())

    @Test fun rtspMandaH264InFrammenti() {
        var keyframe = 0
        var clienti = 0
        val server = RtspServer(18554, "u", "p", false, { clienti = it }, { keyframe++ })
        server.avvia()
        val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F, 0x11)
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
        // Codici di avvio da 4 e da 3 byte, come li dà il codificatore.
        server.impostaConfig(byteArrayOf(0, 0, 0, 1) + sps + byteArrayOf(0, 0, 1) + pps)
        ClientRtsp(18554).use {
            val a = "Authorization: $auth"
            val descrizione = it.richiesta("DESCRIBE", "rtsp://127.0.0.1/live", a)
            assertEquals("RTSP/1.0 200 OK", descrizione[0])
            it.richiesta("SETUP", "rtsp://127.0.0.1/live/trackID=0", a, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
            it.richiesta("PLAY", "rtsp://127.0.0.1/live/", a)
            aspetta { clienti == 1 }
            val idr = ByteArray(3000) { (it % 251).toByte() }.also { b -> b[0] = 0x65 }
            server.inviaVideo(byteArrayOf(0, 0, 0, 1) + idr, 40_000, true)
            // SPS e PPS davanti al fotogramma chiave, poi l'IDR in frammenti FU-A da 1398 byte.
            assertArrayEquals(sps, it.pacchetto().second.copyOfRange(12, 17))
            assertArrayEquals(pps, it.pacchetto().second.copyOfRange(12, 16))
            val ricomposto = ByteArrayOutputStream().apply { write(0x65) }
            var rtp: ByteArray
            do {
                rtp = it.pacchetto().second
                assertEquals(28, rtp[12].toInt() and 0x1F)
                assertEquals(5, rtp[13].toInt() and 0x1F)
                ricomposto.write(rtp, 14, rtp.size - 14)
            } while (rtp[13].toInt() and 0x40 == 0)
            assertTrue(rtp[1].toInt() and 0x80 != 0)   // marker sull'ultimo frammento
            assertArrayEquals(idr, ricomposto.toByteArray())
            assertEquals(1, keyframe)   // chiesto al PLAY
            // Un RTCP interleaved o un corpo che arrivano in due pezzi vanno scartati tutti, senza
            // toccare i comandi che seguono.
            fun aPezzi(primo: ByteArray, resto: ByteArray) {
                it.sock.getOutputStream().write(primo); Thread.sleep(300); it.sock.getOutputStream().write(resto)
            }
            aPezzi(byteArrayOf('$'.code.toByte(), 1, 0, 32, 0x80.toByte(), 0xC9.toByte(), 0, 7, 0, 0), ByteArray(26))
            assertEquals("RTSP/1.0 200 OK", it.richiesta("GET_PARAMETER", "rtsp://127.0.0.1/live/", a)[0])
            aPezzi("SET_PARAMETER rtsp://127.0.0.1/live/ RTSP/1.0\r\nCSeq: 9\r\n$a\r\nContent-Length: 8\r\n\r\nab".toByteArray(),
                "c: d\r\n".toByteArray())
            assertEquals("CSeq: 9", it.richiesta("GET_PARAMETER", "rtsp://127.0.0.1/live/", a)[1])   // risposta al SET_PARAMETER
            assertEquals("RTSP/1.0 200 OK", it.richiesta("GET_PARAMETER", "rtsp://127.0.0.1/live/", a)[0])
        }
        server.ferma()
    }

    @Test fun mjpegServeLeImmaginiEConta() {
        var spettatori = -1
        val server = MjpegServer(18080, "u", "p", false, { spettatori = it }, { _, _, _, _ -> null })
        server.avvia()
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)
        server.nuovoFrame(jpeg)
        val (codice, foto) = http("/snapshot.jpg", auth, porta = 18080)
        assertEquals(200, codice)
        assertTrue(foto.endsWith("\u0001\u0002\u0003"))
        val video = apri("/video", auth, 18080)
        val ingresso = video.inputStream
        aspetta { spettatori == 1 }
        val testa = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: 5\r\n\r\n"
        assertEquals(testa, String(ingresso.readNBytes(testa.length)))
        assertArrayEquals(jpeg, ingresso.readNBytes(5))
        assertEquals(404, http("/api/niente", auth, porta = 18080).first)
        assertEquals(401, http("/", "Basic " + Base64.getEncoder().encodeToString("u:x".toByteArray()), porta = 18080).first)
        video.disconnect()
        server.ferma()
    }
}
