/*
 * Route names for the navigation graph. FICHA and VISITA take a uuid that callers fill in as
 * "ficha/$id" or "visita/$id".
 */
package app.sylerix.movil

/** Rutas del flujo. */
object Rutas {
    const val VINCULAR = "vincular"
    const val PIN = "pin"
    const val PIN_CREAR = "pin_crear"
    const val INICIO = "inicio"
    const val RUTA = "ruta"
    const val NUEVA = "nueva"
    const val FICHA = "ficha/{uuid}"
    const val VISITA = "visita/{uuid}"
    const val BUSCAR = "buscar"
    const val AJUSTES = "ajustes"
}
