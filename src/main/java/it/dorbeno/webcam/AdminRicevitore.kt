package it.dorbeno.webcam

import android.app.admin.DeviceAdminReceiver

/**
 * Ricevitore senza logica, serve solo per poter registrare l'app come
 * amministratore del dispositivo.
 */
class AdminRicevitore : DeviceAdminReceiver()
