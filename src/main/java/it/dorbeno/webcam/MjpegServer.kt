/*
 * Runs a small HTTP server that serves a live MJPEG stream, single JPEG snapshots, a raw PCM audio
 * stream, a built-in control page and an /api/ passthrough, all behind HTTP Basic authentication.
 * An accept thread hands each connection to its own thread, which parses the request line and
 * headers and then dispatches by path. Producers push data in through nuovoFrame and nuovoAudio.
 * Frames go into one shared slot, guarded by lock, with a counter that waiting readers compare
 * against, while audio is fanned out to one bounded queue per listener. avvia must run before
 * clients can connect, and ferma stops the loops and wakes threads waiting for a frame.
 */
package it.dorbeno.webcam

import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * onSpettatori receives the new count of open /video streams each time one opens or closes. api is
 * called for every authorized /api/ path with the upper-cased method, the path without the query,
 * the decoded query parameters and the lower-cased headers; its string is sent as a JSON body, and
 * null becomes a 404.
 */
class MjpegServer(
    private val porta: Int,
    private val utente: String,
    private val password: String,
    private val conAudio: Boolean,
    private val onSpettatori: (Int) -> Unit,
    private val api: (
        metodo: String,
        percorso: String,
        parametri: Map<String, String>,
        intestazioni: Map<String, String>,
    ) -> String?,
) {
    /**
     * Guards jpeg and numero as a pair; snapshot and stream threads wait on it until nuovoFrame or
     * ferma calls notifyAll.
     */
    private val lock = Object()
    /**
     * Number of open /video connections, raised and lowered only inside flusso.
     */
    private val spettatori = AtomicInteger(0)
    /**
     * One queue per open /audio.pcm connection; the copy-on-write list lets nuovoAudio iterate
     * while connections add or remove their queue.
     */
    private val ascoltatori = CopyOnWriteArrayList<ArrayBlockingQueue<ByteArray>>()

    // Vero quando serve acquisire immagini: c'e' almeno uno spettatore con
    // il video aperto oppure qualcuno ha chiesto una foto singola negli
    // ultimi tre secondi.
    @Volatile private var ultimoSnapshot = 0L
    /**
     * Example: a snapshot request at time T keeps this true until T+3000 ms even with zero
     * viewers, so the producer keeps delivering the frame that the snapshot is waiting for.
     */
    fun serve(): Boolean =
        spettatori.get() > 0 || System.currentTimeMillis() - ultimoSnapshot < 3000L

    // Vero quando almeno un browser sta ascoltando l'audio via HTTP
    // (/audio.pcm).
    fun haAscoltatori(): Boolean = ascoltatori.isNotEmpty()

    /**
     * The same array is queued to every listener without copying. offer never blocks, so a
     * listener whose queue already holds 120 chunks loses its whole backlog along with the chunk
     * that did not fit.
     */
    fun nuovoAudio(pcm: ByteArray) {
        for (q in ascoltatori) if (!q.offer(pcm)) { q.clear() }  // lento: riallinea subito
    }

    /**
     * Holds only the newest frame, so a slow viewer skips frames instead of queueing them.
     */
    @Volatile private var jpeg: ByteArray? = null
    /**
     * Grows by one per frame and is read only under lock; readers compare it with the last value
     * they saw, so a new frame is detected even if its bytes match the previous one.
     */
    private var numero = 0L
    @Volatile private var attivo = false
    private var server: ServerSocket? = null

    /** Riceve ogni nuova immagine JPEG da inviare agli spettatori. */
    fun nuovoFrame(immagine: ByteArray) {
        // Setting both fields and notifying under one lock means a woken waiter always sees a
        // frame together with its own number.
        synchronized(lock) {
            jpeg = immagine
            numero++
            lock.notifyAll()
        }
    }

    fun avvia() {
        // Set before the socket opens, so the accept loop starts in the running state; if the port
        // is busy the ServerSocket constructor throws to the caller.
        attivo = true
        server = ServerSocket(porta).also {
            Log.i("EEWebcam", "HTTP in ascolto sulla porta $porta")
            Thread({
                while (attivo) {
                    try {
                        val c = it.accept()
                        // Each connection gets a dedicated thread because /video and /audio.pcm
                        // keep it open for as long as the client stays.
                        Thread({ gestisci(c) }, "http-client").start()
                    } catch (e: Exception) {
                        // After ferma closes the socket, accept throws and the loop ends because
                        // attivo is false; other accept errors retry after 200 ms instead of
                        // spinning.
                        if (attivo) Thread.sleep(200)
                    }
                }
            }, "http-accept").start()
        }
    }

    fun ferma() {
        attivo = false
        try {
            server?.close()
        } catch (e: Exception) {
        }
        // Wakes stream and snapshot threads blocked in lock.wait so they recheck attivo right away
        // instead of waiting out their timeout.
        synchronized(lock) { lock.notifyAll() }
    }

    /**
     * Reads one line a byte at a time, dropping CR. It returns null at end of stream or past 8192
     * characters, which makes gestisci drop the request. Each byte maps straight to one char, so
     * non-ASCII bytes become Latin-1 characters.
     */
    private fun riga(inp: InputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = inp.read()
            if (c < 0) return null
            if (c == '\n'.code) return sb.toString()
            if (c != '\r'.code) sb.append(c.toChar())
            if (sb.length > 8192) return null
        }
    }

    private fun gestisci(s: Socket) {
        try {
            // The 15 s read timeout covers reading the request; the streaming handlers reset it to
            // 0.
            s.soTimeout = 15000
            // Buffered because riga reads single bytes.
            val ingresso = BufferedInputStream(s.inputStream)
            val uscita = s.outputStream

            val primaRiga = riga(ingresso) ?: return
            val intestazioni = mutableMapOf<String, String>()
            while (true) {
                val r = riga(ingresso) ?: return
                if (r.isEmpty()) break
                val idx = r.indexOf(':')
                // Names are lower-cased so lookups such as "authorization" work whatever case the
                // client sends. A repeated header keeps its last value, and lines with no colon or
                // with a leading colon are skipped.
                if (idx > 0) intestazioni[r.substring(0, idx).trim().lowercase()] =
                    r.substring(idx + 1).trim()
            }
            // Example: "GET /api/set?zoom=2.5&x HTTP/1.1" gives metodo GET, percorso /api/set and
            // parametri {zoom=2.5}; "x" has no '=' and is dropped.
            val parti = primaRiga.split(" ")
            val metodo = parti.getOrNull(0)?.uppercase() ?: "GET"
            val percorsoCompleto = parti.getOrNull(1) ?: "/"
            val percorso = percorsoCompleto.substringBefore('?')
            val parametri = mutableMapOf<String, String>()
            // Without a '?', the empty default splits into a single empty piece, which the filter
            // removes. URLDecoder turns '+' into a space and throws on a bad percent escape, which
            // ends the connection through the outer catch.
            percorsoCompleto.substringAfter('?', "").split('&')
                .filter { it.contains('=') }.forEach {
                    parametri[
                            URLDecoder.decode(
                                it.substringBefore('='),
                                "UTF-8"
                            )
                    ] = URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }

            val ok = autorizzato(intestazioni)
            val authRicevuta = intestazioni["authorization"]
            // Decoded only for the log line below. Undecodable input logs as "?".
            val credenzialiRicevute = try {
                String(Base64.decode((authRicevuta ?: "").removePrefix("Basic ").trim(), Base64.DEFAULT))
            } catch (e: Exception) {
                "?"
            }
            // Only requests outside /api/ are logged; the page polls /api/stato every 2.5 seconds.
            if (!percorso.startsWith("/api/"))
                Log.i(
                    "EEWebcam",
                    "HTTP $percorso auth=${authRicevuta != null} ok=$ok " +
                            "utenteRicevuto='${credenzialiRicevute.substringBefore(':')}' " +
                            "lunghezzaPw=${credenzialiRicevute.substringAfter(':', "").length} attesa=${password.length}"
                )
            if (!ok) {
                // The WWW-Authenticate header makes browsers show their login prompt and retry
                // with credentials.
                return semplice(
                    uscita, 401, "Unauthorized", "text/plain", "Password richiesta".toByteArray(),
                    "WWW-Authenticate: Basic realm=\"Vista Remota\"\r\n"
                )
            }

            if (percorso.startsWith("/api/")) {
                // Authorization is checked before this point, so the api callback only ever sees
                // authenticated requests.
                val risposta = api(metodo, percorso, parametri, intestazioni)
                    ?: return semplice(uscita, 404, "Not Found", "text/plain", "Non trovato".toByteArray())
                return semplice(
                    uscita, 200, "OK", "application/json; charset=utf-8",
                    risposta.toByteArray(),
                    "Cache-Control: no-store\r\n",
                )
            }

            when (percorso) {
                "/", "/index.html" -> semplice(
                    uscita, 200, "OK", "text/html; charset=utf-8", PAGINA.toByteArray()
                )

                "/video" -> flusso(s, uscita)

                "/snapshot.jpg" -> {
                    // aspetta un'immagine nuova, al massimo 3 s
                    val numeroPrima = synchronized(lock) { numero }
                    // Stamped before waiting so that serve() turns true and the producer starts
                    // supplying frames.
                    ultimoSnapshot = System.currentTimeMillis()
                    val immagine = synchronized(lock) {
                        // Waits only if no frame has arrived since the request began. The wait
                        // happens once, so a notify from ferma, a spurious wakeup or the 3 s
                        // timeout returns whatever jpeg holds, possibly the older frame.
                        if (numero == numeroPrima) lock.wait(3000)
                        jpeg
                    }
                    // jpeg stays null until the first nuovoFrame call, so only a server that has
                    // never received a frame answers 503.
                    if (immagine == null)
                        semplice(
                            uscita,
                            503,
                            "Service Unavailable",
                            "text/plain",
                            "Nessuna immagine".toByteArray()
                        )
                    else
                        semplice(
                            uscita, 200, "OK", "image/jpeg", immagine,
                            "Cache-Control: no-cache\r\n"
                        )
                }

                // Audio grezzo: s16le mono 44,1 kHz senza intestazione,
                // riprodotto nel browser con Web Audio.
                "/audio.pcm" -> {
                    if (!conAudio) {
                        return semplice(
                            uscita,
                            503,
                            "Service Unavailable",
                            "text/plain",
                            "Audio disattivato".toByteArray()
                        )
                    }
                    // Only reached when conAudio is true; otherwise the client gets a 503 and the
                    // connection closes.
                    audio(s, uscita)
                }

                else -> semplice(uscita, 404, "Not Found", "text/plain", "Non trovato".toByteArray())
            }
        } catch (e: Exception) {
            // connessione chiusa: normale
        } finally {
            try {
                // Closing here also ends flusso and audio loops that failed on write, since their
                // exceptions propagate up to this handler.
                s.close()
            } catch (e: Exception) {
            }
        }
    }

    private fun flusso(s: Socket, out: OutputStream) {
        // No read timeout while streaming, because from here on the server only writes.
        s.soTimeout = 0
        // multipart/x-mixed-replace tells the browser to replace the image each time a new part
        // arrives, so an img tag shows live video.
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n" +
                    "Cache-Control: no-cache\r\nConnection: close\r\n\r\n").toByteArray()
        )
        // The decrement in finally pairs with this increment even when a write throws because the
        // viewer disconnected.
        onSpettatori(spettatori.incrementAndGet())
        try {
            // numero starts at 0, so the first pass never waits. If no frame exists yet, jpeg is
            // null and nothing is written, but ultimo still becomes 0.
            var ultimo = -1L
            while (attivo) {
                val immagine: ByteArray? = synchronized(lock) {
                    // The 2 s limit lets the loop recheck attivo even when frames stop; on timeout
                    // it yields null and loops again.
                    if (numero == ultimo) lock.wait(2000)
                    if (numero == ultimo) {
                        null
                    } else {
                        ultimo = numero
                        jpeg
                    }
                }
                if (immagine != null) {
                    // Each part is the boundary line, type and length headers, the JPEG bytes and
                    // a CRLF; a write to a closed client throws out of the loop.
                    out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${immagine.size}\r\n\r\n".toByteArray())
                    out.write(immagine)
                    out.write("\r\n".toByteArray())
                    out.flush()
                }
            }
        } finally {
            onSpettatori(spettatori.decrementAndGet())
        }
    }

    // Audio in streaming: si resta collegati e si scrive quello che arriva.
    // Se la rete non regge, la coda si riempie e nuovoAudio la svuota:
    // meglio un taglio che un ritardo che cresce.
    private fun audio(s: Socket, out: OutputStream) {
        s.soTimeout = 0
        out.write(
            ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" +
                    "Cache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray()
        )
        // Flushed at once so the browser's fetch resolves before any audio arrives.
        out.flush()
        // Capacity 120 chunks; nuovoAudio empties the queue when full rather than letting latency
        // grow.
        val mia = ArrayBlockingQueue<ByteArray>(120)
        ascoltatori.add(mia)
        try {
            while (attivo) {
                // The 2 s poll timeout lets the loop recheck attivo when no audio is produced.
                val pkt = mia.poll(2, TimeUnit.SECONDS) ?: continue
                out.write(pkt)
                // Flushing only when the queue is drained sends a burst of chunks in one go.
                if (mia.isEmpty()) out.flush()   // non a ogni pacchetto
            }
        } finally {
            // Removed in finally so nuovoAudio stops feeding a connection that has failed or
            // finished.
            ascoltatori.remove(mia)
        }
    }

    /**
     * Writes a complete response with Content-Length and Connection: close. extra must consist of
     * whole header lines ending in CRLF; they go just before Connection.
     */
    private fun semplice(
        out: OutputStream,
        codice: Int,
        testo: String,
        tipo: String,
        corpo: ByteArray,
        extra: String = "",
    ) {
        out.write(
            ("HTTP/1.1 $codice $testo\r\nContent-Type: $tipo\r\nContent-Length: ${corpo.size}\r\n" +
                    "${extra}Connection: close\r\n\r\n").toByteArray()
        )
        out.write(corpo)
        out.flush()
    }

    private fun autorizzato(intestazioni: Map<String, String>): Boolean {
        val auth = intestazioni["authorization"] ?: return false
        // The scheme check ignores case, and substring(6) skips exactly the six characters of
        // "Basic ".
        if (!auth.startsWith("Basic ", ignoreCase = true)) return false
        val credenziali = try {
            // Decoding errors count as unauthorized rather than ending the connection.
            Base64.decode(auth.substring(6).trim(), Base64.DEFAULT)
        } catch (e: Exception) {
            return false
        }
        // The decoded bytes must equal "utente:password" encoded in UTF-8 (the Kotlin default for
        // toByteArray); MessageDigest.isEqual compares the full arrays.
        return MessageDigest.isEqual(
            "$utente:$password".toByteArray(), credenziali
        )
    }

    companion object {
        /**
         * The page shows /video in an img, polls /api/stato every 2.5 s and fills the controls
         * from the JSON, and sends changes to /api/set by POST with an X-EE header. After a reply
         * with riavvio it skips polling for 3.5 s, then reloads /video with a cache-busting query
         * and reopens audio if it was on. The audio player reads /audio.pcm, carries an odd
         * trailing byte into the next chunk, converts little-endian 16-bit samples to floats and
         * schedules 44100 Hz buffers, dropping chunks that would start more than 0.9 s ahead.
         */
        private const val PAGINA = """<!doctype html><html lang="it"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>Vista Remota</title>
<style>
html,body{margin:0;min-height:100%;background:#0A2540;color:#fff;font-family:system-ui,sans-serif}
header{background:#0071BC;padding:10px 16px;font-weight:700;display:flex;justify-content:space-between}
#bar{display:flex;flex-wrap:wrap;gap:10px 16px;align-items:center;padding:12px 16px;background:#10325a}
label{font-size:13px;display:flex;gap:6px;align-items:center}
select,button{font:inherit;padding:6px 10px;border-radius:8px;border:0}
button{background:#0071BC;color:#fff;font-weight:700;cursor:pointer}
button.on{background:#e6a100;color:#000}
img{display:block;max-width:100%;max-height:calc(100vh - 140px);margin:12px auto}
#v:fullscreen{max-width:100vw;max-height:100vh;width:100vw;height:100vh;object-fit:contain;background:#000;margin:0;cursor:none}
#msg{color:#9fd0f5;font-size:13px}a{color:#9fd0f5}p{text-align:center;font-size:12px;opacity:.8}
</style></head><body>
<header><span>Vista Remota</span><span id="info"></span></header>
<div id="bar">
 <button id="fl">Flash</button>
 <label id="camw">Camera <select id="cam"></select></label>
 <label id="zw">Zoom <input type="range" id="zm" step="0.1" style="width:160px"> <span id="zt"></span></label>
 <label>Risoluzione <select id="ris"></select></label>
 <label>Fotogrammi/s <select id="fps"><option>10</option><option>15</option><option>20</option><option>25</option><option>30</option></select></label>
 <label>Qualit&agrave; <select id="kb"><option value="500">0,5 Mbit/s</option><option value="1000">1</option><option value="2000">2</option><option value="3000">3</option><option value="4000">4</option><option value="6000">6</option><option value="8000">8</option><option value="12000">12</option></select></label>
 <label id="afw"><input type="checkbox" id="af"> Fuoco automatico</label>
 <label id="fdw">Fuoco <input type="range" id="fd" min="0" max="1" step="0.01" style="width:140px"> <span id="ft"></span></label>
 <button id="fs">Tutto schermo</button>
 <button id="sc">Spegni lo schermo</button>
 <button id="ab">Audio nel browser</button>
 <label><input type="checkbox" id="au"> Audio (RTSP e browser)</label>
 <span id="msg"></span>
</div>
<img id="v" src="/video" alt="webcam">
<p>Tutto schermo: tasto, doppio clic sul video o tasto F (Esc per uscire). Qui solo video (max 1280 px, ~10 immagini/s). Per sentire l'audio premi &laquo;Audio nel browser&raquo;. <a href="/snapshot.jpg">Foto singola</a></p>
<script>
var riavv=0,S=null,dragZ=false,dragF=false;
function el(i){return document.getElementById(i)}
function zt(v){v=parseFloat(v);el('zt').textContent=v.toFixed(1)+'x'+(v<1?' grandangolo':'')}
function ft(d){el('ft').textContent=d<=0.05?'infinito':Math.round(100/d)+' cm'}
function api(u,m){return fetch(u,{method:m||'GET',headers:{'X-EE':'1'},cache:'no-store'}).then(function(r){return r.json()})}
function riempi(s){
  S=s;
  el('fl').textContent=s.torcia?'Spegni il flash':'Accendi il flash';
  el('fl').className=s.torcia?'on':'';
  el('fl').style.display=s.haFlash?'':'none';
  var c=el('cam');
  if(c.options.length!=s.camere.length){
    c.innerHTML='';
    s.camere.forEach(function(x){var o=document.createElement('option');o.value=x.id;o.textContent=x.nome;c.appendChild(o)});
  }
  c.value=s.camera;
  el('camw').style.display=s.camere.length>1?'':'none';
  el('afw').style.display=s.fuocoMax>0?'':'none';
  el('af').checked=s.fuocoAuto;
  el('fdw').style.display=(s.fuocoMax>0&&!s.fuocoAuto)?'':'none';
  if(!dragF){el('fd').value=1-s.fuocoDist/s.fuocoMax;ft(s.fuocoDist)}
  el('sc').textContent=s.schermo?'Spegni lo schermo':'Accendi lo schermo';
  var z=el('zm');
  el('zw').style.display=s.zoomMax>s.zoomMin?'':'none';
  if(!dragZ){z.min=s.zoomMin;z.max=s.zoomMax;z.value=s.zoom;zt(s.zoom)}
  var r=el('ris');
  if(r.options.length!=s.risoluzioni.length||r.options[0].value!=s.risoluzioni[0]){
    r.innerHTML='';
    s.risoluzioni.forEach(function(x){var o=document.createElement('option');o.value=o.textContent=x;r.appendChild(o)});
  }
  r.value=s.larghezza+'x'+s.altezza;
  el('fps').value=s.fps; el('kb').value=s.kbps; el('au').checked=s.audio;
  el('info').textContent=s.spettatori+(s.spettatori==1?' spettatore':' spettatori');
}
function poll(){
  if(riavv&&Date.now()-riavv<3500)return;
  api('/api/stato').then(function(s){
    riempi(s);
    if(riavv){riavv=0;el('msg').textContent='';el('v').src='/video?'+Date.now();if(voglio)audioOn()}
  }).catch(function(){})
}
function imposta(q){
  el('msg').textContent='Applico...';
  api('/api/set?'+q,'POST').then(function(s){
    riempi(s);
    if(s.errore){el('msg').textContent=s.errore;return}
    if(s.riavvio){riavv=Date.now();el('msg').textContent='Riavvio della trasmissione...'}else el('msg').textContent='';
  }).catch(function(){el('msg').textContent='Errore'})
}
el('fl').onclick=function(){imposta('torcia='+(S&&S.torcia?0:1))};
el('cam').onchange=function(){imposta('camera='+this.value)};
el('zm').oninput=function(){dragZ=true;zt(this.value)};
el('zm').onchange=function(){dragZ=false;api('/api/set?zoom='+this.value,'POST').catch(function(){})};
el('ris').onchange=function(){imposta('ris='+this.value)};
el('fps').onchange=function(){imposta('fps='+this.value)};
el('kb').onchange=function(){imposta('kbps='+this.value)};
var ac=null,abort=null,voglio=false;
function audioOff(){voglio=false;if(abort){abort.abort();abort=null}if(ac){ac.close();ac=null}el('ab').textContent='Audio nel browser';el('ab').className=''}
function audioOn(){
  voglio=true;el('ab').textContent='Audio attivo (tocca per spegnere)';el('ab').className='on';
  if(abort){abort.abort()}
  if(!ac)ac=new (window.AudioContext||window.webkitAudioContext)({sampleRate:44100});
  var A=ac,t=0,resto=null;abort=new AbortController();
  fetch('/audio.pcm',{signal:abort.signal,cache:'no-store'}).then(function(r){
    if(!r.ok){el('msg').textContent='Audio non disponibile (e\' acceso nelle impostazioni?)';audioOff();return}
    var rd=r.body.getReader();
    (function pump(){rd.read().then(function(x){
      if(x.done||A!==ac)return;
      var b=x.value;
      if(resto){var m=new Uint8Array(resto.length+b.length);m.set(resto);m.set(b,resto.length);b=m;resto=null}
      var n=b.length>>1;
      if(b.length&1)resto=b.slice(b.length-1);
      if(n>0){
        var dv=new DataView(b.buffer,b.byteOffset,n*2),f=new Float32Array(n);
        for(var i=0;i<n;i++)f[i]=dv.getInt16(i*2,true)/32768;
        var buf=A.createBuffer(1,n,44100);buf.getChannelData(0).set(f);
        var now=A.currentTime;
        if(t<now+0.03)t=now+0.2;
        if(t<now+0.9){var s=A.createBufferSource();s.buffer=buf;s.connect(A.destination);s.start(t);t+=buf.duration}
      }
      pump()
    }).catch(function(){})})();
  }).catch(function(){});
}
el('ab').onclick=function(){if(voglio)audioOff();else audioOn()};
el('af').onchange=function(){imposta('af='+(this.checked?1:0))};
el('fd').oninput=function(){dragF=true;ft((1-this.value)*S.fuocoMax)};
el('fd').onchange=function(){dragF=false;imposta('af=0&fd='+((1-this.value)*S.fuocoMax))};
function tuttoSchermo(){
  var v=el('v');
  if(document.fullscreenElement||document.webkitFullscreenElement){(document.exitFullscreen||document.webkitExitFullscreen).call(document)}
  else{(v.requestFullscreen||v.webkitRequestFullscreen).call(v)}
}
el('fs').onclick=tuttoSchermo;
el('v').ondblclick=tuttoSchermo;
document.onkeydown=function(e){if((e.key=='f'||e.key=='F')&&e.target.tagName!='INPUT'&&e.target.tagName!='SELECT')tuttoSchermo()};
el('sc').onclick=function(){imposta('schermo='+(S&&S.schermo?0:1))};
el('au').onchange=function(){imposta('audio='+(this.checked?1:0))};
poll(); setInterval(poll,2500);
</script></body></html>"""
    }
}
