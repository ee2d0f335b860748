/*
 * Stores the webcam settings in a private SharedPreferences file: each property reads its key with
 * a default on every get and writes it asynchronously with apply() on every set. The password
 * works differently: when no value is stored, the first read generates a random one and saves it,
 * so later reads return that same string.
 */
package it.dorbeno.webcam

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/** Impostazioni persistenti della webcam, salvate nelle SharedPreferences "webcam". */
class Impostazioni(ctx: Context) {
    private val p = ctx.getSharedPreferences("webcam", Context.MODE_PRIVATE)

    var cameraId: String
        get() = p.getString("cameraId", "") ?: ""; set(v) = p.edit().putString("cameraId", v).apply()

    var fuocoAuto: Boolean
        get() = p.getBoolean("fuocoAuto", true); set(v) = p.edit().putBoolean("fuocoAuto", v).apply()
    var fuoco: Float
        get() = p.getFloat("fuoco", 0f); set(v) = p.edit().putFloat("fuoco", v).apply()
    var zoom: Float
        get() = p.getFloat("zoom", 1f); set(v) = p.edit().putFloat("zoom", v).apply()

    var larghezza: Int
        get() = p.getInt("larghezza", 1280); set(v) = p.edit().putInt("larghezza", v).apply()
    var altezza: Int
        get() = p.getInt("altezza", 720); set(v) = p.edit().putInt("altezza", v).apply()
    var fps: Int
        get() = p.getInt("fps", 25); set(v) = p.edit().putInt("fps", v).apply()
    var kbps: Int
        get() = p.getInt("kbps", 2000); set(v) = p.edit().putInt("kbps", v).apply()
    var audio: Boolean
        get() = p.getBoolean("audio", true); set(v) = p.edit().putBoolean("audio", v).apply()

    /**
     * No range check is done here; salva in MainActivity limits both ports to 1024..65535 before
     * storing them.
     */
    var porta: Int
        get() = p.getInt("porta", 8554); set(v) = p.edit().putInt("porta", v).apply()
    var portaWeb: Int
        get() = p.getInt("portaWeb", 8080); set(v) = p.edit().putInt("portaWeb", v).apply()

    var utente: String
        get() = p.getString("utente", "webcam") ?: "webcam"; set(v) = p.edit().putString("utente", v).apply()

    var oscura: Boolean
        get() = p.getBoolean("oscura", false); set(v) = p.edit().putBoolean("oscura", v).apply()

    /** Password auto-generata e salvata al primo accesso. */
    var password: String
        get() = p.getString("password", null) ?: nuova().also { p.edit().putString("password", it).apply() }
        set(v) = p.edit().putString("password", v).apply()

    /** Dieci caratteri casuali da un alfabeto senza simboli ambigui. */
    private fun nuova(): String {
        // 31 symbols: the letters without i, l and o, and the digits without 0 and 1.
        val alfabeto = "abcdefghjkmnpqrstuvwxyz23456789"
        val r = SecureRandom()
        // Each of the ten positions is drawn independently, so there are 31^10 possible passwords.
        return (1..10).map { alfabeto[r.nextInt(alfabeto.length)] }.joinToString("")
    }
}
