package app.sylerix.movil.ui

import android.content.Context
import app.sylerix.movil.gps.Ubicacion

// Captura la posición actual con Ubicacion.
internal suspend fun capturarPunto(ctx: Context): Ubicacion.Punto? =
    Ubicacion.capturar(ctx)
