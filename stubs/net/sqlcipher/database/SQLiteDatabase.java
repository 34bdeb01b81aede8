// Sustituto de SQLCipher usado bajo Robolectric: su código nativo no carga en esta JVM.
// Ahí la base NO va cifrada.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {
    /** No hay bibliotecas nativas que cargar. */
    public static void loadLibs(Context ctx) {
    }
}
