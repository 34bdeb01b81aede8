package app.sylerix.movil.ui

import com.journeyapps.barcodescanner.CaptureActivity

/** Activity del escáner en modo vertical. */
class EscanerVertical : CaptureActivity()
