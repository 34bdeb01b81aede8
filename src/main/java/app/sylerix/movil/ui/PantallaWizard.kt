package app.sylerix.movil.ui

import android.content.Context
import app.sylerix.movil.gps.Ubicacion

/**
 * Captura un punto con [Ubicacion].
 */
suspend fun capturarPunto(ctx: Context): Ubicacion.Punto = Ubicacion.capturar(ctx)
