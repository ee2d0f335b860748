/*
 * Process-wide observable state that the UI collects: streaming flag, client count, torch, last
 * error and address.
 */
package it.dorbeno.webcam

import kotlinx.coroutines.flow.MutableStateFlow

/** Stato in memoria osservato dalla UI. */
object Stato {
    val inOnda     = MutableStateFlow(false)
    val clienti    = MutableStateFlow(0)
    val torcia     = MutableStateFlow(false)
    val errore     = MutableStateFlow<String?>(null)
    val ip         = MutableStateFlow("")
}
