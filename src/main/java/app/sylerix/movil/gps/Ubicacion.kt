package app.sylerix.movil.gps

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Captura la ubicación del dispositivo. Responde con latitud/longitud y precisión, o `null`
 * si no hay permiso o no se pudo obtener posición. La espera máxima evita que la UI quede
 * cargando cuando el proveedor no responde.
 */
object Ubicacion {

    /** Punto geográfico obtenido del dispositivo. */
    data class Punto(val lat: Double, val lng: Double, val precision: Float)

    /** Tiempo máximo de espera para obtener una posición reciente o fresca. */
    const val ESPERA_MAXIMA_MS = 15_000L

    /** Indica si el permiso de ubicación ya fue concedido. */
    fun tienePermiso(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Obtiene la ubicación actual, o `null` si falta el permiso o no se pudo obtener antes
     * del tiempo máximo. Si Android todavía no tiene una posición reciente en caché, solicita
     * actualizaciones al primer proveedor habilitado (GPS y luego red).
     */
    @SuppressLint("MissingPermission")
    suspend fun capturar(ctx: Context): Punto? = withTimeoutOrNull(ESPERA_MAXIMA_MS) { capturarSinLimite(ctx) }

    @SuppressLint("MissingPermission")
    private suspend fun capturarSinLimite(ctx: Context): Punto? {
        // The permission is checked here, before any LocationManager call, which is what the lint
        // suppressions rely on.
        if (!tienePermiso(ctx)) return null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

        // Primero se usa la posición más nueva ya conocida por Android, si tiene menos de 30 s.
        val conocida = proveedores.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { System.currentTimeMillis() - it.time < 30_000 }
            .maxByOrNull { it.time }
        if (conocida != null) return conocida.aPunto()

        // Si no hay caché utilizable, se pide una lectura nueva. El tiempo total se limita en [capturar].
        val proveedor = proveedores.firstOrNull { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
            ?: return null
        return suspendCancellableCoroutine { continuacion ->
            val receptor = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // The first reading removes the listener, so the GPS stops asking every
                    // second. Only it counts, since resuming twice would throw.
                    lm.removeUpdates(this)
                    if (continuacion.isActive) continuacion.resume(location.aPunto())
                }

                override fun onProviderDisabled(provider: String) {
                    // Disabling the provider mid-wait ends with null instead of hanging until the
                    // timeout, and stops listening.
                    lm.removeUpdates(this)
                    if (continuacion.isActive) continuacion.resume(null)
                }

                override fun onProviderEnabled(provider: String) = Unit

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            }
            try {
                // Callbacks are delivered on the main looper, so the calling thread needs no
                // looper of its own.
                lm.requestLocationUpdates(proveedor, 1_000L, 0f, receptor, Looper.getMainLooper())
            } catch (_: SecurityException) {
                // The permission can be revoked between the check and this request.
                if (continuacion.isActive) continuacion.resume(null)
            }
            // This also runs when withTimeoutOrNull in [capturar] cancels, so the listener is
            // removed.
            continuacion.invokeOnCancellation { lm.removeUpdates(receptor) }
        }
    }

    /**
     * `precision` holds the Location accuracy in meters.
     */
    private fun Location.aPunto() = Punto(latitude, longitude, accuracy)
}
