/*
 * Defines the Room database over an SQLCipher-encrypted file holding fichas, miembros and visitas,
 * which can only be opened with a key. abrir loads the native libraries and then builds the
 * database with a key-backed open helper and the v1 to v2 migration. borrarArchivo removes the
 * file together with its WAL and shared-memory companions.
 */
package app.sylerix.movil.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory
import java.io.File

/** SQLite cifrado (SQLCipher); Room por encima. */
@Database(entities = [FichaLocal::class, MiembroLocal::class, VisitaLocal::class], version = 2, exportSchema = false)
abstract class BaseDatos : RoomDatabase() {
    abstract fun fichas(): FichaDao
    abstract fun miembros(): MiembroDao
    abstract fun visitas(): VisitaDao

    companion object {
        const val ARCHIVO = "sylerix.db"

        /** v1 → v2: columnas para ediciones de miembro pendientes. */
        private val M1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The NOT NULL columns need a DEFAULT so existing rows get a value: 0 for the flag
                // and an empty JSON object for the changes.
                db.execSQL("ALTER TABLE miembros ADD COLUMN edicionPendiente INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE miembros ADD COLUMN cambiosPendientes TEXT NOT NULL DEFAULT '{}'")
            }
        }

        fun abrir(ctx: Context, llave: ByteArray): BaseDatos {
            // The SQLCipher native libraries must be loaded before any encrypted database is
            // opened.
            SQLiteDatabase.loadLibs(ctx)
            return Room.databaseBuilder(ctx, BaseDatos::class.java, ARCHIVO)
                .openHelperFactory(SupportFactory(llave.copyOf(), null, false))
                .addMigrations(M1_2)
                .build()
        }

        /** Borrado total del archivo (sin cerrar la instancia aún). */
        fun borrarArchivo(ctx: Context) {
            val f = ctx.getDatabasePath(ARCHIVO)
            // The -wal and -shm companions are deleted as well, so no journal pages of the removed
            // database remain.
            f.delete(); File(f.parent, "$ARCHIVO-wal").delete(); File(f.parent, "$ARCHIVO-shm").delete()
        }
    }
}
