package it.dorbeno.webcam

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.util.Size

import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Informazioni sulle fotocamere del telefono e sull'indirizzo di rete locale.
 */
object Camere {

    class Opzione(val id: String, val nome: String, val frontale: Boolean)

    private fun cm(ctx: Context): CameraManager =
        ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private fun car(ctx: Context, id: String): CameraCharacteristics =
        cm(ctx).getCameraCharacteristics(id)

    /** Le fotocamere utilizzabili, prima le posteriori e poi le frontali, ognuna con un nome leggibile. */
    fun opzioni(ctx: Context): List<Opzione> {
        val parametri = cm(ctx).cameraIdList.mapNotNull { id ->
            try {
                val c = car(ctx, id)
                val capacita = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                // A missing capabilities list counts as usable. Only a list that lacks
                // BACKWARD_COMPATIBLE excludes the camera.
                val usabile = capacita?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) ?: true
                val mappa = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                if (!usabile || mappa == null) return@mapNotNull null
                val focale = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 0f
                Triple(id, c.get(CameraCharacteristics.LENS_FACING), focale)
            } catch (e: Exception) { null }
        }
        val opzioni = mutableListOf<Opzione>()
        // Per le posteriori si confronta la focale di ognuna con quella della prima:
        // così il nome dice se è un grandangolo o un tele anziché dare solo un numero.
        val posteriori = parametri.filter { it.second == CameraCharacteristics.LENS_FACING_BACK }
        val normale = posteriori.firstOrNull()
        posteriori.forEachIndexed { i, (id, _, focale) ->
            val rapporto = if (normale != null && normale.third > 0f) focale / normale.third else 1f
            val nome = when {
                // The first rear camera is always plain "Posteriore", whatever its focal length.
                i == 0 -> "Posteriore"
                rapporto < 0.8f -> "Posteriore grandangolo"
                rapporto > 1.5f -> "Posteriore tele"
                else -> "Posteriore ${i + 1}"
            }
            opzioni.add(Opzione(id, nome, false))
        }
        parametri.filter { it.second == CameraCharacteristics.LENS_FACING_FRONT }
            .forEachIndexed { i, (id, _, _) ->
                opzioni.add(Opzione(id, if (i == 0) "Frontale" else "Frontale ${i + 1}", true))
            }
        return opzioni
    }

    /**
     * La fotocamera davvero usata: quella scelta se c'è ancora, altrimenti la
     * prima non frontale; se neanche quella, la prima disponibile.
     */
    fun risolvi(ctx: Context, imp: Impostazioni): String {
        val opzioni = opzioni(ctx)
        // "0" comes back only when no camera passed the filters in opzioni, so that id may not
        // exist on the device.
        return opzioni.firstOrNull { it.id == imp.cameraId }?.id
            ?: opzioni.firstOrNull { !it.frontale }?.id
            ?: opzioni.firstOrNull()?.id
            ?: "0"
    }

    /**
     * Every call queries all cameras again through opzioni.
     */
    fun haFrontale(ctx: Context): Boolean = opzioni(ctx).any { it.frontale }

    // Cosa sa fare questa fotocamera, chiesto direttamente alle sue caratteristiche.

    fun haFlash(ctx: Context, id: String): Boolean = try {
        car(ctx, id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
    } catch (e: Exception) { false }

    /**
     * La distanza minima di messa a fuoco, in "1/distanza"; 0 vuol dire fuoco fisso.
     */
    fun fuocoMax(ctx: Context, id: String): Float = try {
        car(ctx, id).get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
    } catch (e: Exception) { 0f }

    /** Se la fotocamera supporta la messa a fuoco continua per il video. */
    fun haAfContinuo(ctx: Context, id: String): Boolean = try {
        car(ctx, id).get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
            ?.contains(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) == true
    } catch (e: Exception) { false }

    /** Quanto si può ingrandire con questa lente. */
    fun zoom(ctx: Context, id: String): ClosedFloatingPointRange<Float> = try {
        val c = car(ctx, id)
        // From API 30 the ratio range can start below 1 for ultra-wide lenses. Before that,
        // digital zoom always starts at 1.
        if (Build.VERSION.SDK_INT >= 30) {
            c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { it.lower..it.upper }
                ?: (1f..(c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f))
        } else {
            1f..(c.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f)
        }
    } catch (e: Exception) { 1f..1f }

    /**
     * Tutte le dimensioni a cui questa fotocamera riesce davvero a produrre video,
     * dalla più grande in giù (i 16:9 e i 4:3), limitate a larghezze tra 320 e 3840.
     */
    fun risoluzioni(ctx: Context, id: String): List<Size> {
        val mappa = try {
            car(ctx, id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        } catch (e: Exception) { null }
        val produce = mappa?.getOutputSizes(MediaRecorder::class.java)?.toList().orEmpty()
        // Si tengono solo le dimensioni che almeno un codificatore H.264 sa gestire.
        val codificabili = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { it.isEncoder && it.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_VIDEO_AVC, true) } }
            .map { it.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities }
        val adatte = produce
            .filter {
                // The 0.02 tolerance accepts 1920x1080 (1.778) and 1440x1080 (1.333) but rejects
                // 1280x800 (1.6).
                val rapporto = it.width.toDouble() / it.height
                it.width in 320..3840 &&
                    (kotlin.math.abs(rapporto - 16.0 / 9) < 0.02 || kotlin.math.abs(rapporto - 4.0 / 3) < 0.02) &&
                    codificabili.any { c -> c.isSizeSupported(it.width, it.height) }
            }
            .sortedByDescending { it.width * it.height }
        // Mai una lista vuota: in mancanza d'altro resta 1280x720.
        return adatte.ifEmpty { listOf(Size(1280, 720)) }
    }

    /**
     * La dimensione per l'anteprima web: larga al massimo 1280, la più grande con
     * il rapporto w/h se c'è, altrimenti la più grande in assoluto.
     */
    fun dimensioneWeb(ctx: Context, id: String, w: Int, h: Int): Size? {
        val mappa = try {
            car(ctx, id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        } catch (e: Exception) { null } ?: return null
        val tutte = mappa.getOutputSizes(ImageFormat.YUV_420_888)?.toList() ?: return null
        // If no size is 1280 wide or less, the result is null.
        val fino = tutte.filter { it.width <= 1280 }
        // With h at 0 the target ratio is infinite or NaN, so no size matches and the largest
        // within 1280 is chosen.
        return fino.filter { kotlin.math.abs(it.width.toDouble() / it.height - w.toDouble() / h) < 0.02 }
            .maxByOrNull { it.width * it.height }
            ?: fino.maxByOrNull { it.width * it.height }
    }

    /**
     * Il primo indirizzo IPv4 locale tra le interfacce attive, preferendo quelle
     * Wi-Fi (wlan), poi quelle cablate (eth); stringa vuota se non ce n'è.
     */
    fun indirizzoIp(): String {
        val interfacce = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        return interfacce
            .filter { it.isUp && !it.isLoopback }
            .sortedBy { when { it.name.startsWith("wlan") -> 0; it.name.startsWith("eth") -> 1; else -> 2 } }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress ?: ""
    }

}
