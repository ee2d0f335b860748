/*
 * Serves a live H.264 stream, and optionally AAC audio, to RTSP clients by packing encoder output
 * into RTP packets. An accept thread creates one Cliente per connection. Each Cliente reads
 * requests on its own thread and, after PLAY, starts a writer thread that drains its bounded queue
 * over interleaved TCP or UDP. Encoder threads call impostaConfig or inviaVideo to supply SPS/PPS,
 * then inviaVideo and inviaAudio per frame; each frame becomes RTP packets once, and distribuisci
 * hands the same arrays to every playing client's queue. Sequence numbers, timestamp bases and
 * SSRCs are shared by all clients, and a client whose queue overflows is flushed and resumes at
 * the next keyframe.
 */
package it.dorbeno.webcam

import android.util.Base64
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.Locale
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Mini-server RTSP + RTP/H264/AAC. Protocollo:
 *  - RTP over TCP (interleaved sulla stessa connessione);
 *  - RTP/UDP classico se il client lo chiede;
 *  - autenticazione HTTP Basic obbligatoria (tranne OPTIONS).
 * Audio AAC, traccia 1 su trackID=1.
 */
class RtspServer(
    private val porta: Int,
    private val utente: String,
    private val password: String,
    private val conAudio: Boolean,
    private val onClienti: (Int) -> Unit,
    private val richiediKeyframe: () -> Unit
) {
    /**
     * Gates the accept loop, every client read loop and every writer loop; ferma clears it so they
     * all exit.
     */
    @Volatile private var attivo = false
    private var server: ServerSocket? = null
    /**
     * Encoder threads iterate this list while client threads add and remove entries, which a
     * copy-on-write list allows without locking.
     */
    private val clienti = CopyOnWriteArrayList<Cliente>()

    // stato codificatori, condiviso da tutti i client
    @Volatile private var sps: ByteArray? = null
    /**
     * Stored without start codes, header byte first; written on the encoder thread and read by
     * DESCRIBE on client threads.
     */
    @Volatile private var pps: ByteArray? = null
    private val rnd = Random()
    /**
     * Incremented once per packet; rtp() writes only the low 16 bits, so the header value wraps at
     * 65536 on its own.
     */
    private var seqV = rnd.nextInt(60000)
    private var seqA = rnd.nextInt(60000)
    /**
     * Random start timestamp masked to an unsigned 32-bit value.
     */
    private val baseV = rnd.nextInt().toLong() and 0xffffffffL
    private val baseA = rnd.nextInt().toLong() and 0xffffffffL
    /**
     * -1 means no origin yet; the first frame sent fixes it, so that frame's RTP timestamp equals
     * the base.
     */
    private var ptsBaseV = -1L
    private var ptsBaseA = -1L
    private val ssrcV = rnd.nextInt()
    private val ssrcA = rnd.nextInt()

    /**
     * The ServerSocket is bound on the caller's thread, so a bind failure throws here before any
     * thread starts.
     */
    fun avvia() {
        attivo = true
        val s = ServerSocket(porta)
        server = s
        Log.i(TAG, "RTSP in ascolto sulla porta $porta")
        // After ferma closes the socket, accept throws and the loop ends because attivo is false;
        // other errors wait 200 ms and retry.
        Thread({
            while (attivo) {
                try {
                    val sock = s.accept()
                    // Disables Nagle so small RTSP replies and RTP frames are not held back.
                    sock.tcpNoDelay = true
                    val c = Cliente(sock)
                    clienti.add(c)
                    c.avvia()
                } catch (e: Exception) {
                    Log.w(TAG, "accept: $e"); if (attivo) Thread.sleep(200)
                }
            }
        }, "rtsp-accept").start()
    }

    /**
     * Closing the server ends the accept thread, and each chiudi closes the socket its read thread
     * blocks on; the count is reported as zero regardless.
     */
    fun ferma() {
        attivo = false
        try { server?.close() } catch (e: Exception) {}
        clienti.forEach { it.chiudi() }
        clienti.clear()
        onClienti(0)
    }

    /** imposta SPS/PPS a partire da dati in Annex B. */
    fun impostaConfig(annexB: ByteArray) {
        // Only types 7 and 8 are kept, later ones replacing earlier ones; dividiAnnexB never
        // returns empty arrays, so it[0] exists.
        dividiAnnexB(annexB).forEach {
            when (it[0].toInt() and 0x1F) {
                7 -> sps = it
                8 -> pps = it
            }
        }
    }

    fun haConfig() = sps != null && pps != null

    fun inviaVideo(annexB: ByteArray, ptsUs: Long, keyframe: Boolean) {
        // With nobody playing, the frame is dropped before ptsBaseV is fixed, so the time origin
        // is the first frame actually sent.
        if (clienti.none { it.inOnda }) return
        // Example for the 90 kHz clock: 1,000,000 us after the origin gives 1,000,000 * 9 / 100 =
        // 90,000 ticks added to baseV.
        if (ptsBaseV < 0) ptsBaseV = ptsUs
        // clock RTP a 90 kHz: us * 90000 / 1000000
        val ts = (baseV + (ptsUs - ptsBaseV) * 9 / 100) and 0xffffffffL
        // raccoglie NAL: aggiorna sps/pps, e se keyframe li rimette davanti
        val nal = ArrayList<ByteArray>()
        // SPS and PPS are not sent on their own; they replace the stored copies and are put before
        // each IDR (type 5), so a client joining at a keyframe can decode it. Parameter sets that
        // precede the IDR in the same buffer are used because they are stored first.
        dividiAnnexB(annexB).forEach {
            val tipo = it[0].toInt() and 0x1F
            when (tipo) {
                7 -> sps = it
                8 -> pps = it
                5 -> {
                    sps?.let { s -> nal.add(s) }
                    pps?.let { p -> nal.add(p) }
                    nal.add(it)
                }
                9 -> { /* AUD: non serve nel RTP */ }
                else -> nal.add(it)
            }
        }
        // A buffer holding only parameter sets or AUDs produces no packets.
        if (nal.isEmpty()) return
        // costruisce i pacchetti RTP (marker sull'ultimo)
        val pkts = ArrayList<ByteArray>()
        // All NALs of one frame share ts; the marker bit is set only on the last packet of the
        // frame.
        for ((i, n) in nal.withIndex()) {
            val ultimo = i == nal.size - 1
            // A NAL up to MAX_RTP bytes goes as one single-NAL packet; a larger one is split into
            // FU-A fragments.
            if (n.size <= MAX_RTP) {
                pkts.add(rtp(96, ultimo, seqV++, ts, ssrcV, n, 0, n.size))
            } else {                          // FU-A
                // The indicator keeps the original F and NRI bits with type 28; the original
                // header byte is not copied (off starts at 1) because its type travels in the FU
                // header with start bit 0x80 and end bit 0x40.
                val indicatore = (n[0].toInt() and 0xE0) or 28
                val tipo = n[0].toInt() and 0x1F
                var off = 1
                while (off < n.size) {
                    // Each fragment carries up to 1398 bytes so that, with its 2-byte prefix, it
                    // stays at 1400. A 3000-byte NAL has 2999 bytes after its header: off goes 1,
                    // 1399, 2797 with sizes 1398, 1398, 203, and the third is final because 2797 +
                    // 203 >= 3000.
                    val dim = minOf(MAX_RTP - 2, n.size - off)
                    val primo = off == 1
                    val finale = off + dim >= n.size
                    val fu = ByteArray(dim + 2)
                    fu[0] = indicatore.toByte()
                    fu[1] = ((if (primo) 0x80 else 0) or (if (finale) 0x40 else 0) or tipo).toByte()
                    System.arraycopy(n, off, fu, 2, dim)
                    pkts.add(rtp(96, ultimo && finale, seqV++, ts, ssrcV, fu, 0, fu.size))
                    off += dim
                }
            }
        }
        // Track 0 is video; the keyframe flag lets waiting clients resume.
        distribuisci(0, pkts, keyframe)
    }

    /**
     * One AAC frame per RTP packet, payload type 97, marker always set.
     */
    fun inviaAudio(aac: ByteArray, ptsUs: Long) {
        if (!conAudio) return
        if (clienti.none { it.inOnda && it.audio }) return
        if (ptsBaseA < 0) ptsBaseA = ptsUs
        // 44.1 kHz clock: a frame 23,220 us after the origin gives 44100 * 23220 / 1,000,000 =
        // 1024 ticks.
        val ts = (baseA + (ptsUs - ptsBaseA) * 44100L / 1_000_000L) and 0xffffffffL
        // RFC 3640: header AU da 16 bit (lunghezza 13 bit, indice 3 bit)
        val buf = ByteArray(4 + aac.size)
        // Two bytes of AU-headers-length (16 bits, one header), then 13 bits of size and 3 bits of
        // index 0. For 371 bytes: 371 shr 5 = 11 and (371 and 31) shl 3 = 152, so bytes 0x0B 0x98.
        // Sizes must stay below 8192 to fit the 13-bit field.
        buf[0] = 0; buf[1] = 16
        buf[2] = (aac.size shr 5).toByte()
        buf[3] = ((aac.size and 0x1F) shl 3).toByte()
        System.arraycopy(aac, 0, buf, 4, aac.size)
        distribuisci(1, listOf(rtp(97, true, seqA++, ts, ssrcA, buf, 0, buf.size)), false)
    }

    /**
     * Every queue receives the same packet arrays. A client waiting for a keyframe skips video
     * batches until one flagged keyframe arrives; audio goes only to clients that set up track 1.
     */
    private fun distribuisci(traccia: Int, pkts: List<ByteArray>, keyframe: Boolean) {
        for (c in clienti) {
            if (!c.inOnda) continue
            if (traccia == 0) {
                if (c.serveKey) {
                    if (!keyframe) continue
                    c.serveKey = false
                }
            } else if (!c.audio) continue
            for (p in pkts) {
                // coda piena = rete lenta: scarta fino al prossimo keyframe
                if (!c.coda.offer(Pacchetto(traccia, p))) {
                    c.coda.clear()
                    c.serveKey = true
                    richiediKeyframe()
                    break
                }
            }
        }
    }

    /**
     * Builds a 12-byte RTP header (version 2, no padding, extension or CSRC) followed by the
     * payload, all fields big-endian; the marker is the top bit of byte 1.
     */
    private fun rtp(pt: Int, marker: Boolean, seq: Int, ts: Long, ssrc: Int,
                    pl: ByteArray, off: Int, len: Int): ByteArray {
        val p = ByteArray(12 + len)
        p[0] = 0x80.toByte()
        p[1] = (pt or (if (marker) 0x80 else 0)).toByte()
        p[2] = (seq shr 8).toByte(); p[3] = seq.toByte()
        p[4] = (ts shr 24).toByte(); p[5] = (ts shr 16).toByte()
        p[6] = (ts shr 8).toByte(); p[7] = ts.toByte()
        p[8] = (ssrc shr 24).toByte(); p[9] = (ssrc shr 16).toByte()
        p[10] = (ssrc shr 8).toByte(); p[11] = ssrc.toByte()
        System.arraycopy(pl, off, p, 12, len)
        return p
    }

    /**
     * traccia selects the interleaved channel or the UDP socket and destination in the writer.
     */
    private class Pacchetto(val traccia: Int, val dati: ByteArray)

    /**
     * Per-connection state; the flags read by encoder threads are volatile, the rest is touched by
     * the reader and writer threads.
     */
    private inner class Cliente(val sock: Socket) {
        val out: OutputStream = sock.getOutputStream()
        val sessione = Integer.toHexString(rnd.nextInt()).uppercase(Locale.ROOT)
        /**
         * Bounds the memory a slow client can hold; overflow is handled in distribuisci.
         */
        val coda = ArrayBlockingQueue<Pacchetto>(500)
        @Volatile var audio = false
        @Volatile var inOnda = false
        /**
         * Starts true so a client's first video is a keyframe.
         */
        @Volatile var serveKey = true
        private var video = false
        private var usaUdp = false
        /**
         * Indexed by track (0 video, 1 audio); -1 means no TCP channel, and the writer skips such
         * packets.
         */
        private val canale = intArrayOf(-1, -1)        // trackId -> canale interleaved
        private val udp = arrayOfNulls<DatagramSocket>(2)
        private val dest = arrayOfNulls<InetSocketAddress>(2)

        fun avvia() {
            // lettura dei comandi su un thread dedicato al client
            Thread({ ciclo() }, "rtsp-client").start()
        }

        /**
         * Can run from the reader, the writer and ferma; a second call finds inOnda already false,
         * so the count is reported at most once per playing client.
         */
        fun chiudi() {
            val era = inOnda
            inOnda = false
            try { sock.close() } catch (e: Exception) {}
            udp.forEach { try { it?.close() } catch (e: Exception) {} }
            clienti.remove(this)
            if (era) aggiornaConteggio()
        }

        private fun ciclo() {
            try {
                // A 120 s read timeout: over TCP the loop just keeps waiting, while a UDP session
                // ends on silence.
                sock.soTimeout = 120_000
                val input = sock.getInputStream().buffered()
                while (attivo) {
                    val primo = try { input.read() } catch (e: SocketTimeoutException) {
                        if (usaUdp) return else continue   // in UDP il silenzio chiude la sessione
                    }
                    if (primo < 0) return
                    // '$' starts an interleaved frame: channel byte, 16-bit length, then that many
                    // bytes read and discarded.
                    if (primo == '$'.code) {                 // pacchetto interleaved (RTCP in arrivo)
                        input.read()
                        val dim = (input.read() shl 8) or input.read()
                        repeat(dim) { input.read() }   // skip può saltare solo quanto è già nel buffer
                        continue
                    }
                    // The byte already read is the first character of the request line.
                    val richiesta = leggiRiga(input, primo.toChar()) ?: return
                    val parti = richiesta.split(" ")
                    if (parti.size < 2) continue
                    val metodo = parti[0].uppercase(Locale.ROOT)
                    val url = parti[1]
                    val hdr = HashMap<String, String>()
                    while (true) {
                        val l = leggiRiga(input, null) ?: return
                        if (l.isEmpty()) break
                        val idx = l.indexOf(':')
                        // Names are lowercased so lookups such as "cseq" ignore case; repeated
                        // headers keep the last value, and lines without a colon are ignored.
                        if (idx > 0) hdr[l.substring(0, idx).trim().lowercase(Locale.ROOT)] = l.substring(idx + 1).trim()
                    }
                    // Any request body is read and discarded so the next request starts on a line
                    // boundary.
                    hdr["content-length"]?.toIntOrNull()?.let { repeat(it) { input.read() } }
                    // False (TEARDOWN) ends the loop, and finally closes the client.
                    if (!gestisci(metodo, url, hdr)) return
                }
            } catch (e: Exception) {
                Log.w(TAG, "client chiuso: $e")
            } finally {
                chiudi()
            }
        }

        /**
         * Drops CR, returns at LF; returns null on end of stream or past 8192 characters, which
         * ends the client.
         */
        private fun leggiRiga(inp: InputStream, primo: Char?): String? {
            val sb = StringBuilder()
            if (primo != null) sb.append(primo)
            while (true) {
                val c = inp.read()
                if (c < 0) return null
                if (c == '\n'.code) return sb.toString()
                if (c != '\r'.code) sb.append(c.toChar())
                if (sb.length > 8192) return null
            }
        }

        /**
         * Decodes the Basic credentials and compares their bytes with "utente:password"; a missing
         * header, another scheme or undecodable Base64 yields false.
         */
        private fun autorizzato(h: Map<String, String>): Boolean {
            val a = h["authorization"] ?: return false
            if (!a.startsWith("Basic ", ignoreCase = true)) return false
            val atteso = "$utente:$password"
            val ottenuto = try {
                Base64.decode(a.substring(6).trim(), Base64.DEFAULT)
            } catch (e: Exception) { return false }
            return MessageDigest.isEqual(atteso.toByteArray(), ottenuto)
        }

        /**
         * Locks out so a reply never interleaves with the writer's RTP frames on the same TCP
         * stream; Content-Length counts the encoded body bytes.
         */
        private fun rispondi(cseq: String, codice: Int, testo: String,
                             extra: List<String> = emptyList(), corpo: String? = null) {
            val sb = StringBuilder("RTSP/1.0 $codice $testo\r\nCSeq: $cseq\r\n")
            extra.forEach { sb.append(it).append("\r\n") }
            val corpoBytes = corpo?.toByteArray()
            if (corpoBytes != null) sb.append("Content-Length: ${corpoBytes.size}\r\n")
            sb.append("\r\n")
            synchronized(out) {
                out.write(sb.toString().toByteArray())
                corpoBytes?.let { out.write(it) }
                out.flush()
            }
        }

        private fun gestisci(metodo: String, url: String, h: Map<String, String>): Boolean {
            val cseq = h["cseq"] ?: "0"
            Log.i(TAG, "RTSP $metodo $url da ${sock.inetAddress?.hostAddress}")
            // Every method except OPTIONS needs credentials; a 401 keeps the connection open for a
            // retry.
            if (metodo != "OPTIONS" && !autorizzato(h)) {
                rispondi(cseq, 401, "Unauthorized", listOf("WWW-Authenticate: Basic realm=\"Acme Webcam\""))
                return true
            }
            when (metodo) {
                "OPTIONS" -> rispondi(cseq, 200, "OK",
                    listOf("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER"))
                "DESCRIBE" -> {
                    // aspetta brevemente che il codificatore abbia prodotto i parametri
                    var tent = 0
                    // Waits at most 50 × 100 ms = 5 s for both parameter sets.
                    while (!haConfig() && tent++ < 50) Thread.sleep(100)
                    val s = sps; val p = pps
                    if (s == null || p == null) {
                        Log.e(TAG, "DESCRIBE: nessun SPS/PPS dal codificatore")
                        rispondi(cseq, 503, "Service Unavailable")
                        return true
                    }
                    val ip = sock.localAddress.hostAddress ?: "0.0.0.0"
                    // SPS bytes 1 to 3 as six hex digits; for bytes 0x42, 0xC0, 0x1F this gives
                    // "42C01F", as Byte values format unsigned.
                    val profilo = String.format("%02X%02X%02X", s[1], s[2], s[3])
                    val sdp = buildString {
                        append("v=0\r\n")
                        append("o=- 0 0 IN IP4 $ip\r\n")
                        append("s=Acme Webcam\r\n")
                        append("c=IN IP4 0.0.0.0\r\n")
                        append("t=0 0\r\n")
                        append("a=control:*\r\n")
                        append("m=video 0 RTP/AVP 96\r\n")
                        append("a=rtpmap:96 H264/90000\r\n")
                        // NO_WRAP keeps the parameter sets on one SDP line.
                        append("a=fmtp:96 packetization-mode=1;profile-level-id=$profilo;" +
                            "sprop-parameter-sets=${Base64.encodeToString(s, Base64.NO_WRAP)},${Base64.encodeToString(p, Base64.NO_WRAP)}\r\n")
                        // The client appends this control value to the SETUP URL, which SETUP
                        // matches on "trackID=1".
                        append("a=control:trackID=0\r\n")
                        if (conAudio) {
                            append("m=audio 0 RTP/AVP 97\r\n")
                            append("a=rtpmap:97 mpeg4-generic/44100/1\r\n")
                            append("a=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;" +
                                "sizelength=13;indexlength=3;indexdeltalength=3;config=1208\r\n")
                            append("a=control:trackID=1\r\n")
                        }
                    }
                    rispondi(cseq, 200, "OK",
                        listOf("Content-Base: rtsp://$ip:$porta/live/", "Content-Type: application/sdp"),
                        sdp)
                }
                "SETUP" -> {
                    // Any URL without "trackID=1" is treated as video.
                    val traccia = if (url.contains("trackID=1")) 1 else 0
                    if (traccia == 1 && !conAudio) { rispondi(cseq, 404, "Not Found"); return true }
                    val transport = h["transport"] ?: ""
                    val rispTransport: String
                    if (transport.contains("RTP/AVP/TCP", true)) {
                        val m = Regex("interleaved=(\\d+)-(\\d+)").find(transport)
                        // Uses the first interleaved channel the client asked for, else 0 for
                        // video or 2 for audio, and confirms ch and ch+1.
                        val ch = m?.groupValues?.get(1)?.toInt() ?: traccia * 2
                        canale[traccia] = ch
                        rispTransport = "RTP/AVP/TCP;unicast;interleaved=$ch-${ch + 1}"
                    } else {
                        val m = Regex("client_port=(\\d+)-(\\d+)").find(transport)
                        if (m == null) { rispondi(cseq, 461, "Unsupported Transport"); return true }
                        // Only the client's RTP port is used for sending; the server ports come
                        // from a fresh socket.
                        val porta = m.groupValues[1].toInt()
                        // Applies to the whole client: once set, the writer sends every track by
                        // UDP and the read timeout ends the session.
                        usaUdp = true
                        val ds = DatagramSocket()
                        udp[traccia] = ds
                        dest[traccia] = InetSocketAddress(sock.inetAddress, porta)
                        rispTransport = "RTP/AVP;unicast;client_port=$porta-${porta + 1};server_port=${ds.localPort}-${ds.localPort + 1}"
                    }
                    if (traccia == 0) video = true else audio = true
                    rispondi(cseq, 200, "OK", listOf("Transport: $rispTransport", "Session: $sessione;timeout=60"))
                }
                "PLAY" -> {
                    // Replies first, then makes the client wait for a keyframe and requests one;
                    // the writer thread starts only on the first PLAY, and later PLAYs only ask
                    // for a keyframe.
                    rispondi(cseq, 200, "OK", listOf("Session: $sessione", "Range: npt=0.000-"))
                    serveKey = true
                    if (!inOnda) {
                        inOnda = true
                        Thread({ scrittore() }, "rtsp-write").start()
                        aggiornaConteggio()
                    }
                    richiediKeyframe()
                }
                "PAUSE" -> rispondi(cseq, 200, "OK", listOf("Session: $sessione"))
                "TEARDOWN" -> { rispondi(cseq, 200, "OK", listOf("Session: $sessione")); return false }
                "GET_PARAMETER", "SET_PARAMETER" -> rispondi(cseq, 200, "OK", listOf("Session: $sessione"))
                else -> rispondi(cseq, 405, "Method Not Allowed")
            }
            return true
        }

        /**
         * The 1 s poll lets the loop notice inOnda or attivo turning false; any send error closes
         * the client.
         */
        private fun scrittore() {
            try {
                while (inOnda && attivo) {
                    val p = coda.poll(1, TimeUnit.SECONDS) ?: continue
                    val t = p.traccia
                    if (usaUdp) {
                        val s = udp[t] ?: continue
                        val d = dest[t] ?: continue
                        s.send(DatagramPacket(p.dati, p.dati.size, d))
                    } else {
                        val ch = canale[t]
                        if (ch < 0) continue
                        synchronized(out) {
                            out.write('$'.code); out.write(ch)
                            out.write(p.dati.size shr 8); out.write(p.dati.size and 0xff)
                            out.write(p.dati)
                            // Flushes only when the queue is drained, so packets of one frame
                            // leave together.
                            if (coda.isEmpty()) out.flush()
                        }
                    }
                }
            } catch (e: Exception) {
                chiudi()
            }
        }
    }

    /**
     * Counts only clients that have reached PLAY.
     */
    private fun aggiornaConteggio() {
        onClienti(clienti.count { it.inOnda })
    }

    companion object {
        private const val TAG = "EEWebcam"
        /**
         * Limit on the H.264 payload of one RTP packet, excluding the 12-byte header.
         */
        private const val MAX_RTP = 1400
        /** Annex B -> NAL unit (senza i codici di avvio). */
        fun dividiAnnexB(b: ByteArray): List<ByteArray> {
            // Records a start after each 00 00 01 and an end at the code, or at its leading zero
            // for 00 00 00 01; NAL k runs from starts[k] to ends[k+1] or the buffer end. For 00 00
            // 00 01 67 AA 00 00 01 68 BB: starts [4, 9], ends [0, 6], giving 67 AA and 68 BB.
            // Bytes before the first code and empty NALs are dropped.
            val starts = ArrayList<Int>(); val ends = ArrayList<Int>()
            var i = 0
            while (i + 2 < b.size) {
                if (b[i].toInt() == 0 && b[i + 1].toInt() == 0 && b[i + 2].toInt() == 1) {
                    // retrocede anche sull'eventuale 0 iniziale del codice 4-byte
                    val scarta = if (i > 0 && b[i - 1].toInt() == 0) i - 1 else i
                    ends.add(scarta)
                    i += 3
                    starts.add(i)
                } else i++
            }
            val out = ArrayList<ByteArray>()
            for (k in starts.indices) {
                val f = if (k + 1 < starts.size) ends[k + 1] else b.size
                if (f > starts[k]) out.add(b.copyOfRange(starts[k], f))
            }
            return out
        }
    }
}
