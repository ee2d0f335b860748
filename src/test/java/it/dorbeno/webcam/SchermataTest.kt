package it.dorbeno.webcam

import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SchermataTest : Banco() {
    @get:Rule(order = 1) val regola = createAndroidComposeRule<MainActivity>()

    private fun clic(testo: String) = regola.onNodeWithText(testo).performScrollTo().performClick()

    @Test fun siApreConTutteLeSchede() {
        val imp = Impostazioni(app)
        for (t in listOf("Fermo", "Avvia", "Indirizzo del flusso (RTSP)", "Immagine", "Accesso", "Telefono sempre acceso"))
            regola.onNodeWithText(t).assertExists()
        regola.onNodeWithText("rtsp://webcam:${imp.password}@", substring = true).assertExists()
        val flag = regola.activity.window.attributes.flags
        assertTrue(flag and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test fun leImpostazioniSiSalvanoEResistono() {
        val imp = Impostazioni(app)
        val password = imp.password
        regola.onNode(hasSetTextAction() and hasText("Porta RTSP")).performTextReplacement("80")
        regola.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("")
        clic("25"); clic("15")
        assertEquals(15, imp.fps)
        // Porta fuori intervallo: torna a 8554; la password vuota tiene quella salvata.
        assertEquals(8554, imp.porta)
        assertEquals(password, imp.password)
        regola.activityRule.scenario.recreate()
        regola.onNodeWithText("15").assertExists()
    }

    @Test fun copiaIndirizzo() {
        clic("Copia indirizzo")
        val cm = sistema<ClipboardManager>()
        assertTrue(cm.primaryClip!!.getItemAt(0).text.startsWith("rtsp://webcam:"))
    }

    @Test fun risparmioEnergeticoEAmministratore() {
        clic("Escludi dal risparmio energetico")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)
        clic("Attiva lo spegnimento schermo da web")
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun amministratoreAttivoSiDisattiva() {
        val dpm = sistema<DevicePolicyManager>()
        val admin = ComponentName(app, AdminRicevitore::class.java)
        shadowOf(dpm).setActiveAdmin(admin)
        regola.activityRule.scenario.recreate()
        clic("Disattiva lo spegnimento schermo da web")
        regola.onNodeWithText("Attiva lo spegnimento schermo da web").assertExists()
        assertFalse(dpm.isAdminActive(admin))
    }

    /** Ogni id di R.java nomina la stessa risorsa nella tabella costruita da aapt. */
    @Test fun gliIdDiRCorrispondono() {
        for (tipo in R::class.java.declaredClasses) for (campo in tipo.declaredFields)
            assertEquals("it.dorbeno.webcam:${tipo.simpleName}/${campo.name}", app.resources.getResourceName(campo.getInt(null)))
    }
}
