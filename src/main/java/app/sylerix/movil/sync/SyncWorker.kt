/*
 * Uploads pending items as a background WorkManager job. programar enqueues one unique one-time
 * request that needs a connected network. doWork asks the app state for a synchronizer, uploads
 * the pending items and maps the outcome to success or retry.
 */
package app.sylerix.movil.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.sylerix.movil.App

/** Sube los pendientes en segundo plano, con reintentos y restricción de red. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as App
        // Without a synchronizer the job ends as success, so WorkManager does not retry it.
        val sync = app.estado.sincronizador() ?: return Result.success()
        val r = sync.subirPendientes()
        // Un acceso revocado no se reintenta.
        return if (r.ok || r.detalle == "revocado") Result.success() else Result.retry()
    }

    companion object {
        fun programar(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // REPLACE cancels any queued "sync_pendientes" request and swaps in this one, so only
            // one stays queued.
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "sync_pendientes", ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}
