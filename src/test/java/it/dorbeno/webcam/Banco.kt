package it.dorbeno.webcam

import android.Manifest
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.util.Range
import android.util.Size
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Il banco di prova: fa la parte dell'host (Android e i dispositivi, cioè i shadow di Robolectric)
 * e due client di rete, HTTP e RTSP.
 */
abstract class Banco {
    val app get() = RuntimeEnvironment.getApplication()
    private var servizio: ServiceController<StreamService>? = null
    inline fun <reified T> sistema(): T = app.getSystemService(T::class.java)!!

    /** Prima di tutto, anche della schermata che una regola apre: i dispositivi e i permessi. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        override fun before() = dispositivi()
        override fun after() { servizio?.destroy() }
    }

    private fun dispositivi() {
        Stato.errore.value = null
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        aggiungiCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
        // Codificatori che copiano l'ingresso nell'uscita, e il codificatore H.264 nell'elenco.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                    profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel41 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        microfono(0)
    }

    fun aggiungiCamera(id: String, lato: Int, flash: Boolean) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).apply {
            set(CameraCharacteristics.LENS_FACING, lato)
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, Size(1920, 1080)).addOutputSize(ImageFormat.PRIVATE, Size(1280, 720))
                .addOutputSize(ImageFormat.YUV_420_888, Size(1280, 720)).build())
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
            set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 4f))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        }
        shadowOf(sistema<CameraManager>()).addCamera(id, c)
    }

    /** Il microfono: ogni lettura riempie il buffer con il byte dato, al ritmo di una vera registrazione. */
    fun microfono(valore: Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, n: Int, bloccante: Boolean): Int {
            Thread.sleep(20); b.fill(valore.toByte(), off, off + n); return n
        }
    })

    /** La parte dell'host: crea e avvia il servizio chiesto con startForegroundService. */
    fun creaServizio(): StreamService {
        val intent: Intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(StreamService::class.java, intent).create().startCommand(0, 0)
            .also { servizio = it }.get()
    }

    /** La parte dell'host quando il servizio viene fermato con stopService. */
    fun distruggiServizio() {
        checkNotNull(shadowOf(app).nextStoppedService)
        servizio?.destroy(); servizio = null
    }

    fun avviaServizio(): StreamService {
        StreamService.avvia(app)
        return creaServizio()
    }

    /** Fa girare il thread principale finché la condizione non è vera (al più 20 s). */
    fun aspetta(condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 20_000
        while (!condizione()) {
            check(System.currentTimeMillis() < fine) { "tempo scaduto" }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun credenziali(): String {
        val imp = Impostazioni(app)
        return "Basic " + Base64.getEncoder().encodeToString("${imp.utente}:${imp.password}".toByteArray())
    }

    /** Una richiesta HTTP al server web: il codice e il corpo. */
    fun http(percorso: String, auth: String? = credenziali(), metodo: String = "GET",
             porta: Int = Impostazioni(app).portaWeb): Pair<Int, String> {
        val c = apri(percorso, auth, porta)
        c.requestMethod = metodo
        c.setRequestProperty("X-EE", "1")
        val corpo = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes()?.decodeToString() ?: ""
        return c.responseCode to corpo
    }

    /** Una connessione che resta aperta, per i flussi /video e /audio.pcm. */
    fun apri(percorso: String, auth: String? = credenziali(), porta: Int = Impostazioni(app).portaWeb) =
        (URL("http://127.0.0.1:$porta$percorso").openConnection() as HttpURLConnection).apply {
            auth?.let { setRequestProperty("Authorization", it) }; readTimeout = 10_000
        }

    /** Un client RTSP sulla porta salvata. */
    inner class ClientRtsp(porta: Int = Impostazioni(app).porta) : AutoCloseable {
        val sock = Socket("127.0.0.1", porta).apply { soTimeout = 10_000 }
        private val ingresso = sock.getInputStream()
        private var cseq = 0

        /** Manda una richiesta e legge la risposta: la prima riga e le intestazioni. */
        fun richiesta(metodo: String, url: String, vararg intestazioni: String): List<String> {
            val extra = intestazioni.joinToString("") { "$it\r\n" }
            sock.getOutputStream().write("$metodo $url RTSP/1.0\r\nCSeq: ${++cseq}\r\n$extra\r\n".toByteArray())
            val righe = generateSequence { riga() }.takeWhile { it.isNotEmpty() }.toList()
            righe.firstOrNull { it.startsWith("Content-Length:") }?.let { ingresso.readNBytes(it.substringAfter(':').trim().toInt()) }
            return righe
        }

        private fun riga(): String = buildString {
            while (true) {
                val c = ingresso.read()
                if (c < 0 || c == '\n'.code) break
                if (c != '\r'.code) append(c.toChar())
            }
        }

        /** Il prossimo pacchetto interleaved: il canale e il pacchetto RTP. */
        fun pacchetto(): Pair<Int, ByteArray> {
            check(ingresso.read() == '$'.code)
            val canale = ingresso.read()
            val n = (ingresso.read() shl 8) or ingresso.read()
            return canale to ingresso.readNBytes(n)
        }

        override fun close() = sock.close()
    }
}
