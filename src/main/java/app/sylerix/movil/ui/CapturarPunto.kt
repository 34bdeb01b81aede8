package app.sylerix.movil.ui

import android.content.Context
import app.sylerix.movil.gps.Ubicacion

// Captura la posici\u00f3n actual con Ubicacion.
internal suspend fun capturarPunto(ctx: Context): Ubicacion.Punto? =
    Ubicacion.capturar(ctx)
