package app.sylerix.movil.ui

/** Borrador vivo compartido entre pantallas. */
object BorradorHolder {
    /**
     * Null until nuevo() runs, and each call replaces the previous draft.
     */
    var actual: Borrador? = null

    /** Crea un borrador vacío, lo deja vigente y lo devuelve. */
    fun nuevo(): Borrador = Borrador().also { actual = it }
}
