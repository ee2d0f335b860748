/*
 * Builds the single control and settings screen of the streaming webcam with Jetpack Compose.
 * MainActivity keeps the display on and can dim it. Schermata loads the saved values from
 * Impostazioni into local Compose state, observes the Stato flows for live status, and writes
 * edits back through salva. Starting goes through chiediEAvvia, which asks for any missing
 * permissions, then through avvia, which saves before calling StreamService.avvia. Live zoom,
 * focus and torch changes go straight to StreamService.istanza when one exists. Scheda, Etichetta,
 * Interruttore and Selettore are small layout helpers shared by all the cards.
 */
package it.dorbeno.webcam

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette used by TemaApp's color scheme and directly by the texts; Verde and Rosso mark the
 * running and stopped states.
 */
val Blu = Color(0xFF0071BC)
val BluNotte = Color(0xFF0A2540)
val Sfondo = Color(0xFFF3F6FA)
val Verde = Color(0xFF13795B)
val Rosso = Color(0xFFD62839)

/** Font Plus Jakarta Sans (file in res/font/). */
val Jakarta = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
    Font(R.font.plus_jakarta_sans_extrabold, FontWeight.ExtraBold),
)

/** Schermo sempre acceso mentre l'app è in primo piano.
 *  Modalità "schermo spento": luminosità minima, il flusso resta attivo. */
class MainActivity : ComponentActivity() {

    /** Luminosita' minima della finestra finche' si trasmette con l'opzione attiva. */
    @Volatile private var oscurareInAttivita = false

    // Called from Schermata's LaunchedEffect with inOnda && oscura, so the window is dimmed only
    // while streaming with the option on. The flag is stored first, and the window change is
    // posted with runOnUiThread; @Volatile lets that UI-thread task see the latest value.
    fun oscura(attivo: Boolean) {
        oscurareInAttivita = attivo
        runOnUiThread { applicaLuminosita() }
    }

    // BRIGHTNESS_OVERRIDE_OFF asks for the lowest brightness for this window only, and
    // BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
    private fun applicaLuminosita() {
        // The LayoutParams are assigned back to window.attributes because editing the returned
        // object alone does not apply the change.
        window.attributes = window.attributes.apply {
            screenBrightness = if (oscurareInAttivita)
                WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF
                else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from timing out only while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { TemaApp { Schermata() } }
    }
}

/** Il tema Material dell'app: i colori qui sopra e il font Jakarta per i testi dei componenti. */
@Composable
fun TemaApp(contenuto: @Composable () -> Unit) {
    // Starts from the default Material typography and uses Jakarta only for the body styles and
    // labelLarge; the other styles, such as titles, keep the default family.
    val base = Typography()
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Blu, secondary = BluNotte, background = Sfondo, surface = Color.White,
            onBackground = BluNotte, onSurface = BluNotte, error = Rosso,
        ),
        typography = base.copy(
            bodyLarge = base.bodyLarge.copy(fontFamily = Jakarta),
            bodyMedium = base.bodyMedium.copy(fontFamily = Jakarta),
            bodySmall = base.bodySmall.copy(fontFamily = Jakarta),
            labelLarge = base.labelLarge.copy(fontFamily = Jakarta),
        ),
        content = contenuto,
    )
}

/**
 * Loads the saved settings once into remembered local state, shows live status from Stato, and
 * persists edits through salva.
 */
@Composable
fun Schermata() {
    val context = LocalContext.current
    // The cast requires the screen to be hosted by MainActivity; any other host throws
    // ClassCastException here. The activity is needed for oscura, runOnUiThread, permission checks
    // and starting system screens.
    val attivita = context as MainActivity
    // Created once and kept across recompositions; every property access reads or writes
    // SharedPreferences directly.
    val impostazioni = remember { Impostazioni(context) }

    // Live status published in Stato; each change recomposes the screen.
    val inOnda by Stato.inOnda.collectAsState()
    val clienti by Stato.clienti.collectAsState()
    val torcia by Stato.torcia.collectAsState()
    val errore by Stato.errore.collectAsState()
    val ipRilevato by Stato.ip.collectAsState()

    // stato locale dei parametri (precarica i valori salvati)
    var camId by remember { mutableStateOf(Camere.risolvi(context, impostazioni)) }
    // Edits change these copies first and reach storage only through salva or an explicit
    // impostazioni assignment. The ports are held as text so the fields can hold partial input.
    var zoom by remember { mutableStateOf(impostazioni.zoom) }
    var fuocoAuto by remember { mutableStateOf(impostazioni.fuocoAuto) }
    var fuoco by remember { mutableStateOf(impostazioni.fuoco) }
    var larg by remember { mutableStateOf(impostazioni.larghezza) }
    var alt by remember { mutableStateOf(impostazioni.altezza) }
    var fps by remember { mutableStateOf(impostazioni.fps) }
    var kbps by remember { mutableStateOf(impostazioni.kbps) }
    var audio by remember { mutableStateOf(impostazioni.audio) }
    var oscura by remember { mutableStateOf(impostazioni.oscura) }
    var utente by remember { mutableStateOf(impostazioni.utente) }
    var password by remember { mutableStateOf(impostazioni.password) }
    var porta by remember { mutableStateOf(impostazioni.porta.toString()) }
    var portaWeb by remember { mutableStateOf(impostazioni.portaWeb.toString()) }

    // Set by salva while streaming, so the "Applica e riavvia" button stays visible even after the
    // stream stops; avvia clears it.
    var riavviare by remember { mutableStateOf(false) }
    // The camera list is read once; the camera selector appears only when the list has more than
    // one entry.
    val camere = remember { Camere.opzioni(context) }
    // Keyed on camId, so resolutions, flash and zoom range are queried again whenever another
    // camera is chosen.
    val risoluzioni = remember(camId) { Camere.risoluzioni(context, camId) }
    val haFlash = remember(camId) { Camere.haFlash(context, camId) }
    val rangeZoom = remember(camId) { Camere.zoom(context, camId) }

    // in onda: l'indirizzo su cui ascolta lo streamer; altrimenti quello letto dal telefono
    val ip = if (inOnda) ipRilevato else remember { Camere.indirizzoIp() }
    // While streaming, the address comes from Stato.ip; otherwise it comes from
    // Camere.indirizzoIp(). An empty result appears as "<ip>" in the URLs shown.
    val ipMostrato = ip.ifEmpty { "<ip>" }

    // Persists every local value in one pass. It is called by each selector and most switches, by
    // avvia and by the restart button; the text fields are not saved on each keystroke, only when
    // one of these runs.
    fun salva() {
        impostazioni.cameraId = camId
        impostazioni.zoom = zoom
        impostazioni.fuocoAuto = fuocoAuto
        impostazioni.fuoco = fuoco
        impostazioni.larghezza = larg
        impostazioni.altezza = alt
        impostazioni.fps = fps
        impostazioni.kbps = kbps
        impostazioni.audio = audio
        impostazioni.oscura = oscura
        // A blank or whitespace-only user falls back to "webcam", the same default the getter
        // uses.
        impostazioni.utente = utente.trim().ifEmpty { "webcam" }
        // An empty field keeps the stored password; reading impostazioni.password here generates
        // and saves one if none exists yet.
        impostazioni.password = password.ifEmpty { impostazioni.password }
        // Text that is not a number or lies outside 1024..65535 falls back to 8554, so "80" gives
        // 8554 and "9000" gives 9000. The local text is left as typed.
        impostazioni.porta = porta.toIntOrNull()?.takeIf { it in 1024..65535 } ?: 8554
        // The same range check applies, and the web port must also differ from the RTSP port just
        // saved; otherwise 8080 is used. Example: with porta 9000, a portaWeb of "9000" gives
        // 8080.
        impostazioni.portaWeb = portaWeb.toIntOrNull()
            ?.takeIf { it in 1024..65535 && it != impostazioni.porta } ?: 8080
        // While streaming, a save also sets riavviare, so the restart button stays visible even if
        // the stream later stops.
        if (inOnda) riavviare = true
    }

    // Reached from chiediEAvvia, from the permission callback or from the restart thread; the
    // service starts after the settings have been written to storage.
    fun avvia() {
        salva()
        // Reset after salva, because salva sets it again while inOnda is still true.
        riavviare = false   // ora riparte con i valori gia' salvati
        StreamService.avvia(context)
    }

    // schermo scuro solo finche' stiamo davvero trasmettendo.
    LaunchedEffect(inOnda, oscura) { attivita.oscura(inOnda && oscura) }

    // Permission result callback. Starting needs the camera, either granted in this request or
    // already held, and the microphone currently granted; notifications are not required. Example:
    // camera granted earlier but denied in the dialog still passes, while a denied microphone
    // shows the error text and nothing starts.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r ->
        val ok = (r[Manifest.permission.CAMERA] == true ||
            attivita.checkSelfPermission(Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) &&
            attivita.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (ok) avvia()
        else Stato.errore.value = "Servono i permessi per camera e microfono"
    }

    // Action of the Avvia button: requests only the permissions not yet granted, and starts at
    // once when none are missing.
    fun chiediEAvvia() {
        val permessi = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions do not
        // request it.
        if (Build.VERSION.SDK_INT >= 33) {
            permessi.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val mancanti = permessi.filter {
            attivita.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (mancanti.isEmpty()) {
            avvia()
        } else launcher.launch(mancanti.toTypedArray())
    }

    // A fixed blue bar with the logo, then a column of cards; only the inner column scrolls.
    Column(Modifier.fillMaxSize().background(Sfondo), Arrangement.Top, Alignment.Start) {
        // barra in cima con il logo
        Box(
            Modifier.fillMaxWidth().background(Blu).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.logo_bianco),
                contentDescription = "Emme Effe",
                modifier = Modifier.height(30.dp),
                contentScale = ContentScale.Fit,
            )
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // STATO + AVVIA/FERMA
            Scheda {
                Text(
                    if (inOnda) "In onda" else "Fermo",
                    color = if (inOnda) Verde else Rosso, fontSize = 22.sp,
                    fontFamily = Jakarta, fontWeight = FontWeight.ExtraBold,
                )
                if (inOnda) {
                    Text("Client collegati: $clienti", color = BluNotte, fontSize = 14.sp, fontFamily = Jakarta)
                }
                // Copied to a local val so the smart cast to non-null works, which a delegated
                // property does not allow.
                val testoErrore = errore
                if (!testoErrore.isNullOrEmpty()) {
                    Text(testoErrore, color = Rosso, fontSize = 13.sp, fontFamily = Jakarta)
                }
                // A single button toggles: it stops the service while streaming, and otherwise
                // goes through the permission check.
                Button(
                    onClick = { if (inOnda) StreamService.ferma(context) else chiediEAvvia() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text(if (inOnda) "Ferma" else "Avvia", fontFamily = Jakarta, fontWeight = FontWeight.Bold) }
                // The torch switch appears only for cameras with a flash and only while streaming.
                // Its position mirrors Stato.torcia, and a tap is forwarded to the running
                // service; it does nothing when istanza is null.
                if (haFlash && inOnda) {
                    Interruttore("Torcia", torcia, { StreamService.istanza?.impostaTorcia(it) })
                }
            }

            // INDIRIZZO STREAM + COPIA
            Scheda {
                Etichetta("Indirizzo del flusso (RTSP)")
                val url = "rtsp://$utente:$password@$ipMostrato:$porta/live"
                Text(url, color = BluNotte, fontSize = 14.sp, fontFamily = Jakarta)
                // Copies the exact URL shown, credentials included, to the system clipboard under
                // the label "url".
                TextButton(onClick = {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("url", url))
                }) { Text("Copia indirizzo", fontFamily = Jakarta) }
                Text(
                    "Apribile con VLC, Home Assistant, NVR. Audio e video H.264/AAC.",
                    color = Color(0xFF5B6B7B), fontSize = 12.sp, fontFamily = Jakarta,
                )
                Etichetta("Per il browser (solo video)")
                Text(
                    "http://$ipMostrato:$portaWeb/", color = BluNotte, fontSize = 14.sp,
                    fontFamily = Jakarta,
                )
                Text(
                    "Chiede utente e password. Foto singola: /snapshot.jpg",
                    color = Color(0xFF5B6B7B), fontSize = 12.sp, fontFamily = Jakarta,
                )
            }

            // IMMAGINE
            Scheda {
                Etichetta("Immagine")

                // The options are the selected camera's sizes as "WxH" strings; the choice is
                // parsed back and saved at once.
                Selettore("Risoluzione", "${larg}x$alt", risoluzioni.map { "${it.width}x${it.height}" }) {
                    // Example: "1280x720" splits into [1280, 720], because each option was built
                    // from two integers joined by x.
                    val nums = it.split("x").map(String::toInt)
                    larg = nums[0]; alt = nums[1]
                    salva()
                }
                Selettore("Fotogrammi al secondo", "$fps", listOf("10", "15", "20", "25", "30")) {
                    fps = it.toInt()
                    salva()
                }
                Selettore(
                    "Qualità (bitrate)",
                    "${kbps / 1000.0} Mbit/s",
                    listOf("0.5", "1", "2", "3", "4", "6", "8", "12"),
                ) {
                    // The options are in Mbit/s but stored as kbps: "0.5" becomes 500 and "12"
                    // becomes 12000. The button shows kbps / 1000.0, so 2000 displays as "2.0
                    // Mbit/s".
                    kbps = (it.toDouble() * 1000).toInt()
                    salva()
                }
                if (camere.size > 1) {
                    // Names are matched back to ids with firstOrNull, so with duplicate names the
                    // first match wins.
                    Selettore("Camera", camere.firstOrNull { it.id == camId }?.nome ?: "", camere.map { it.nome }) { nome ->
                        camere.firstOrNull { it.nome == nome }?.let {
                            camId = it.id
                            zoom = 1f; fuocoAuto = true; fuoco = 0f
                            val risol = Camere.risoluzioni(context, camId)
                            // If the new camera lacks the current size, the first size it lists is
                            // used instead; a size it supports is kept.
                            if (risol.none { r -> r.width == larg && r.height == alt }) {
                                larg = risol[0].width; alt = risol[0].height
                            }
                            salva()
                        }
                    }
                }
                // The slider appears only when the camera's zoom range has some width; a range
                // such as 1..1 hides it.
                if (rangeZoom.endInclusive > rangeZoom.start) {
                    // Values below 1x get the wide-angle label; for example, 0.6 shows "Zoom 0.6x
                    // (grandangolo)".
                    val grandangolo = zoom < 1f
                    Text(
                        "Zoom ${"%.1f".format(zoom)}x" + (if (grandangolo) " (grandangolo)" else ""),
                        color = BluNotte, fontSize = 15.sp, fontFamily = Jakarta,
                    )
                    // Clamped because the saved zoom may lie outside this camera's range. Each
                    // move is sent live to the service, and only on release is the value written
                    // to storage, without salva, so riavviare is not set.
                    Slider(
                        zoom.coerceIn(rangeZoom.start, rangeZoom.endInclusive),
                        { zoom = it; StreamService.istanza?.impostaZoom(it) },
                        valueRange = rangeZoom,
                        onValueChangeFinished = { impostazioni.zoom = zoom },
                    )
                }
                // A fuocoMax of 0 or less hides all focus controls for this camera.
                val fuocoMax = remember(camId) { Camere.fuocoMax(context, camId) }
                if (fuocoMax > 0f) {
                    // Saved at once and sent to the service together with the current manual focus
                    // value.
                    Interruttore("Fuoco automatico", fuocoAuto, {
                        fuocoAuto = it; impostazioni.fuocoAuto = it
                        StreamService.istanza?.impostaFuoco(it, fuoco)
                    })
                    if (!fuocoAuto) {
                        // Shown as 100 / fuoco centimetres: fuoco 2 shows "50 cm", and 0.05 or
                        // less shows "infinito".
                        val cm = if (fuoco <= 0.05f) "infinito" else "${(100 / fuoco).toInt()} cm"
                        Text("Fuoco: $cm", color = BluNotte, fontSize = 15.sp, fontFamily = Jakarta)
                        // The 0..1 slider is reversed against fuoco: position 0 means fuocoMax and
                        // position 1 means 0 (infinity). Example with fuocoMax 10: position 0.8
                        // gives fuoco 2, shown as "50 cm". Moves go live to the service, and
                        // storage is written on release.
                        Slider(
                            value = 1f - fuoco / fuocoMax,
                            onValueChange = {
                                fuoco = (1f - it) * fuocoMax
                                StreamService.istanza?.impostaFuoco(false, fuoco)
                            },
                            onValueChangeFinished = { impostazioni.fuoco = fuoco },
                        )
                    }
                }
                // Both of these switches save through salva, so a change made while streaming also
                // sets riavviare.
                Interruttore("Trasmetti anche l'audio", audio, {
                    audio = it
                    salva()
                })
                Interruttore("Schermo a luminosità minima in onda", oscura, {
                    oscura = it
                    salva()
                })
            }

            Scheda {
                Etichetta("Accesso")
                // The text fields only change local state; their values reach storage through
                // salva, for example via the restart button or any selector.
                OutlinedTextField(
                    value = utente, onValueChange = { utente = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Utente") }, singleLine = true,
                )
                OutlinedTextField(
                    value = password, onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") }, singleLine = true,
                )
                // Non-digits are dropped as the user types, so the text is either digits or empty;
                // the range checks happen in salva.
                OutlinedTextField(
                    value = porta,
                    onValueChange = { porta = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Porta RTSP") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                OutlinedTextField(
                    value = portaWeb,
                    onValueChange = { portaWeb = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Porta web") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )

                // Shown while streaming, and after a stop when settings were saved while
                // streaming.
                if (riavviare || inOnda) {
                    Button(
                        onClick = {
                            salva()
                            StreamService.ferma(context)
                            // riavvio dopo una breve pausa
                            Thread {
                                // The 800 ms pause runs on a separate thread so the UI thread is
                                // not blocked. avvia is then posted back to the UI thread because
                                // it changes Compose state and starts the service.
                                Thread.sleep(800)
                                attivita.runOnUiThread {
                                    avvia()
                                }
                            }.start()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("Applica e riavvia", fontFamily = Jakarta) }
                }
            }

            // TELEFONO SEMPRE ACCESO
            Scheda {
                Etichetta("Telefono sempre acceso")
                Text(
                    "Lascialo in carica. Per evitare che Android lo fermi con lo schermo spento, escludi l'app dal risparmio energetico.",
                    color = Color(0xFF5B6B7B), fontSize = 13.sp, fontFamily = Jakarta,
                )
                // Opens the system request only when the app is not already excluded from battery
                // optimizations; otherwise the tap does nothing.
                OutlinedButton(
                    onClick = {
                        val pm = attivita.getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (!pm.isIgnoringBatteryOptimizations(attivita.packageName))
                            attivita.startActivity(
                                Intent(
                                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:${attivita.packageName}"),
                                )
                            )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Escludi dal risparmio energetico", fontFamily = Jakarta) }
                // Amministratore dispositivo: serve solo per spegnere lo schermo
                // dalla pagina web.
                val dpm = attivita.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                val admin = ComponentName(context, AdminRicevitore::class.java)
                // Read once when first composed; the code sets it to false itself when the admin
                // is removed.
                var adminAttivo by remember { mutableStateOf(dpm.isAdminActive(admin)) }
                OutlinedButton(
                    onClick = {
                        if (adminAttivo) {
                            dpm.removeActiveAdmin(admin); adminAttivo = false
                        } else {
                            // Activation goes through the system confirmation screen, which shows
                            // the explanation to the user.
                            attivita.startActivity(
                                Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                        "Serve solo per spegnere lo schermo dalla pagina web. Non da' altri poteri all'app.")
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        if (adminAttivo) "Disattiva lo spegnimento schermo da web"
                        else "Attiva lo spegnimento schermo da web",
                        fontFamily = Jakarta,
                    )
                }
                Text(
                    "Per disinstallare l'app prima disattiva questa funzione.",
                    color = Color(0xFF5B6B7B), fontSize = 12.sp, fontFamily = Jakarta,
                )
                Text(
                    "Tieni il telefono in orizzontale: l'immagine esce nell'orientamento del sensore.",
                    color = Color(0xFF5B6B7B), fontSize = 12.sp, fontFamily = Jakarta,
                )
            }
        }
    }
}

/**
 * A white rounded card that stacks its content with 10 dp gaps; each section of the screen is one
 * of these.
 */
@Composable
private fun Scheda(contenuto: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { contenuto() }
}

@Composable
private fun Etichetta(testo: String) =
    Text(
        testo, color = Blu, fontSize = 13.sp, fontFamily = Jakarta,
        fontWeight = FontWeight.Bold,
    )

/**
 * The label on the left takes all the spare width and the switch sits on the right; the caller
 * decides what a toggle does.
 */
@Composable
private fun Interruttore(
    etichetta: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(etichetta, Modifier.weight(1f), color = BluNotte, fontSize = 15.sp, fontFamily = Jakarta)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A label plus a button showing the current value; tapping the button opens a dropdown of opzioni.
 * Each Selettore keeps its own open state.
 */
@Composable
private fun Selettore(
    etichetta: String,
    valore: String,
    opzioni: List<String>,
    onScelta: (String) -> Unit,
) {
    var aperto by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(etichetta, color = BluNotte, fontSize = 15.sp, fontFamily = Jakarta)
        Box {
            OutlinedButton(onClick = { aperto = true }, shape = RoundedCornerShape(10.dp)) {
                Text(valore, fontFamily = Jakarta)
            }
            DropdownMenu(expanded = aperto, onDismissRequest = { aperto = false }) {
                opzioni.forEach {
                    // The menu closes before onScelta runs, and the chosen string is passed
                    // unchanged for the caller to parse.
                    DropdownMenuItem(text = { Text(it) },
                        onClick = { aperto = false; onScelta(it) })
                }
            }
        }
    }
}
