/*
 * Stores and reads rows of the fichas table through Room, turning each row into a FichaLocal and
 * back. The constructor only prepares SQL text: one insertion adapter for whole-row writes and six
 * reusable update or delete statements. Each write method acquires its statement, binds it, runs
 * it inside a transaction and releases it. Every public method is a suspending call that hands a
 * Callable to CoroutinesRoom.execute. The flags pendiente and ubicacionPendiente are stored as 1
 * or 0 and decide which rows the pending-work queries, the counts and the selective delete pick.
 */
package app.sylerix.movil.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements FichaDao on top of a RoomDatabase. All writes go through the insertion adapter or one
 * of the six shared statements below. All reads build a RoomSQLiteQuery per call and map the
 * cursor by column name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FichaDao_Impl implements FichaDao {
  // Database every statement, query and transaction in this class runs against. The same instance
  // opens and closes each transaction, so the begin/end pairs below stay balanced on one
  // connection.
  private final RoomDatabase __db;

  // Writes whole FichaLocal rows with INSERT OR REPLACE. It is used only by guardar, which wraps a
  // whole list in one transaction.
  private final EntityInsertionAdapter<FichaLocal> __insertionAdapterOfFichaLocal;

  // Reusable UPDATE for asignarNumero. Each call takes it with acquire() and must give it back
  // with release() so the next caller can reuse the compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfAsignarNumero;

  // Reusable UPDATE that clears pendiente for one uuid, used by marcarSincronizada.
  private final SharedSQLiteStatement __preparedStmtOfMarcarSincronizada;

  // Reusable UPDATE that writes lat, lng and ubicacionPendiente for one uuid, used by
  // ponerUbicacion.
  private final SharedSQLiteStatement __preparedStmtOfPonerUbicacion;

  // Reusable UPDATE that clears ubicacionPendiente for one uuid, used by ubicacionEnviada.
  private final SharedSQLiteStatement __preparedStmtOfUbicacionEnviada;

  // Reusable DELETE for borrarCopia. It has no placeholders, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfBorrarCopia;

  // Reusable DELETE with no WHERE clause, used by borrarTodo.
  private final SharedSQLiteStatement __preparedStmtOfBorrarTodo;

  // Only defines SQL text and binding rules here; no statement touches the database until a method
  // acquires one. Passing the same database to every adapter and statement ties them all to its
  // connection and transactions.
  public FichaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter asks createQuery for its SQL and calls bind once per entity. For a list, insert
    // repeats the bind-and-execute step for each element.
    this.__insertionAdapterOfFichaLocal = new EntityInsertionAdapter<FichaLocal>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The 22 columns listed here must stay in the same order as the bind positions 1 to 22
        // below. If a column is added to one and not the other, values shift into the wrong
        // columns. OR REPLACE makes SQLite delete any existing row that conflicts on a unique key
        // before inserting, so saving a record again overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `fichas` (`uuid`,`fichaNo`,`barrio`,`calle`,`casaNo`,`referencia`,`telefono`,`apodo`,`lat`,`lng`,`dentroSector`,`vivJson`,`vivPuntuacion`,`vivCualificacion`,`openingDate`,`updateDate`,`ultimaVisita`,`origen`,`pendiente`,`ubicacionPendiente`,`edicionPendiente`,`creadaEn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one FichaLocal into the 22 placeholders. Non-null getters go straight to bindString
      // or bindLong, while nullable ones are tested first so that null becomes SQL NULL.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FichaLocal entity) {
        // uuid is the value the update statements and porUuid match on, in their WHERE uuid = ?
        // clauses.
        statement.bindString(1, entity.getUuid());
        statement.bindString(2, entity.getFichaNo());
        statement.bindString(3, entity.getBarrio());
        statement.bindString(4, entity.getCalle());
        statement.bindString(5, entity.getCasaNo());
        statement.bindString(6, entity.getReferencia());
        statement.bindString(7, entity.getTelefono());
        statement.bindString(8, entity.getApodo());
        // lat is a nullable Double; a missing coordinate is stored as NULL rather than 0.0, so a
        // real position at 0.0 stays distinct from no position.
        if (entity.getLat() == null) {
          statement.bindNull(9);
        } else {
          statement.bindDouble(9, entity.getLat());
        }
        // Same null handling as lat; both coordinates are bound separately, so one can be NULL
        // while the other holds a value.
        if (entity.getLng() == null) {
          statement.bindNull(10);
        } else {
          statement.bindDouble(10, entity.getLng());
        }
        // Booleans are stored as integers: true becomes 1 and false becomes 0. The reading side
        // treats any nonzero value as true.
        final int _tmp = entity.getDentroSector() ? 1 : 0;
        statement.bindLong(11, _tmp);
        statement.bindString(12, entity.getVivJson());
        // vivPuntuacion is a nullable Integer, widened to long for bindLong; NULL stays NULL so
        // that "no score" differs from a score of 0.
        if (entity.getVivPuntuacion() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getVivPuntuacion());
        }
        statement.bindString(14, entity.getVivCualificacion());
        statement.bindString(15, entity.getOpeningDate());
        statement.bindString(16, entity.getUpdateDate());
        // ultimaVisita may be null and is then stored as NULL; the other text columns are bound
        // without a null check.
        if (entity.getUltimaVisita() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUltimaVisita());
        }
        // origen is compared with the literal 'copia' in borrarCopia, vencidas and
        // cuantasVencidas. Only rows whose stored text matches it exactly are touched by those
        // statements.
        statement.bindString(18, entity.getOrigen());
        // pendiente is written as 1 for true. pendientes and cuantasPendientes filter on pendiente
        // = 1, so any other encoding would hide rows from them.
        final int _tmp_1 = entity.getPendiente() ? 1 : 0;
        statement.bindLong(19, _tmp_1);
        // ubicacionPendiente uses the same 1/0 encoding; ubicacionesPendientes selects rows where
        // it equals 1.
        final int _tmp_2 = entity.getUbicacionPendiente() ? 1 : 0;
        statement.bindLong(20, _tmp_2);
        final int _tmp_3 = entity.getEdicionPendiente() ? 1 : 0;
        statement.bindLong(21, _tmp_3);
        // creadaEn is a long and is the first sort key in recientes, so larger values come first
        // there.
        statement.bindLong(22, entity.getCreadaEn());
      }
    };
    this.__preparedStmtOfAsignarNumero = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the number and clears pendiente in one statement. Once it runs, the row drops out
        // of pendientes and cuantasPendientes at the same moment fichaNo changes. Placeholder 1 is
        // the number and placeholder 2 is the uuid.
        final String _query = "UPDATE fichas SET fichaNo = ?, pendiente = 0 WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarcarSincronizada = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears only pendiente; fichaNo and the location flag keep their values.
        final String _query = "UPDATE fichas SET pendiente = 0 WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPonerUbicacion = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Writes both coordinates and sets ubicacionPendiente from the caller's flag, all in one
        // statement. Placeholders in order: lat, lng, flag, uuid.
        final String _query = "UPDATE fichas SET lat = ?, lng = ?, ubicacionPendiente = ? WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUbicacionEnviada = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears ubicacionPendiente and leaves lat and lng as they are, so the stored position
        // survives after it has been sent.
        final String _query = "UPDATE fichas SET ubicacionPendiente = 0 WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarCopia = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows with origen 'copia', pendiente 0 and ubicacionPendiente 0 are deleted, so local
        // records and locations still waiting to upload survive. edicionPendiente is not checked.
        final String _query = "DELETE FROM fichas WHERE origen = 'copia' AND pendiente = 0 AND ubicacionPendiente = 0";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarTodo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause: every row is removed, including rows still flagged pendiente or
        // ubicacionPendiente.
        final String _query = "DELETE FROM fichas";
        return _query;
      }
    };
  }

  // Saves a list of records in one transaction, so either every element is written or, if any
  // insert throws, none are. An empty list runs no insert and commits an empty transaction.
  // Because the adapter uses INSERT OR REPLACE, passing a record whose key already exists replaces
  // the stored row with the new values.
  @Override
  public Object guardar(final List<FichaLocal> fichas,
      final Continuation<? super Unit> $completion) {
    // Passing true asks Room to run the Callable on its transaction dispatcher, keeping writes off
    // the query dispatcher that the read methods use. If the caller is already inside a
    // transaction on this database, Room runs the Callable directly.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must come after the insert and before endTransaction. If the
        // insert throws, it is skipped and endTransaction in the finally block rolls back every
        // row written so far in this call.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFichaLocal.insert(fichas);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores a number for the record with the given uuid and marks it as no longer pending. If no
  // row has that uuid, the update changes zero rows and returns normally without an error.
  @Override
  public Object asignarNumero(final String uuid, final String numero,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction starts. The outer try/finally is what
        // guarantees release() even if executeUpdateDelete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAsignarNumero.acquire();
        int _argIndex = 1;
        // Position 1 is fichaNo = ? and position 2 is uuid = ?. Swapping these would write the
        // uuid into fichaNo and match no row.
        _stmt.bindString(_argIndex, numero);
        _argIndex = 2;
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            // The number of affected rows returned here is discarded, so callers cannot tell
            // whether the uuid existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAsignarNumero.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears pendiente for one uuid, using the same acquire, bind, transaction and release sequence
  // as asignarNumero. An unknown uuid updates nothing.
  @Override
  public Object marcarSincronizada(final String uuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarcarSincronizada.acquire();
        int _argIndex = 1;
        // The only placeholder is the uuid in the WHERE clause.
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarcarSincronizada.release(_stmt);
        }
      }
    }, $completion);
  }

  // Stores a position for one record and sets ubicacionPendiente from the pendiente argument; the
  // row's own pendiente column is not touched. Example: calling it with lat 1.5, lng -2.25 and
  // pendiente true binds 1.5, -2.25, 1 and the uuid. After that, the row appears in
  // ubicacionesPendientes until ubicacionEnviada clears the flag.
  @Override
  public Object ponerUbicacion(final String uuid, final double lat, final double lng,
      final boolean pendiente, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPonerUbicacion.acquire();
        int _argIndex = 1;
        // lat and lng arrive as primitive doubles, so this path can never store NULL coordinates,
        // unlike guardar.
        _stmt.bindDouble(_argIndex, lat);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, lng);
        _argIndex = 3;
        // Same 1/0 encoding as the insertion adapter, so ubicacionesPendientes (ubicacionPendiente
        // = 1) finds rows written here with true.
        final int _tmp = pendiente ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            // The update and the transaction cover only this one row; a failure rolls back the new
            // coordinates together with the flag.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPonerUbicacion.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears ubicacionPendiente for one uuid after its position has been handled, removing the row
  // from ubicacionesPendientes. The coordinates stay in place.
  @Override
  public Object ubicacionEnviada(final String uuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUbicacionEnviada.acquire();
        int _argIndex = 1;
        // The only placeholder is the uuid; an unknown uuid updates nothing.
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUbicacionEnviada.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs the selective delete prepared in the constructor. Nothing is bound, and the statement is
  // still acquired and released so that later calls can reuse it.
  @Override
  public Object borrarCopia(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBorrarCopia.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded; use total before and after if the number is
            // needed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBorrarCopia.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table in one transaction, regardless of any pending flag.
  @Override
  public Object borrarTodo(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBorrarTodo.acquire();
        try {
          __db.beginTransaction();
          try {
            // Runs DELETE FROM fichas; after commit, total returns 0.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBorrarTodo.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one record by uuid and returns null when no row matches. The query is built and bound
  // on the caller's thread, while the cursor work runs inside the Callable.
  @Override
  public Object porUuid(final String uuid, final Continuation<? super FichaLocal> $completion) {
    final String _sql = "SELECT * FROM fichas WHERE uuid = ?";
    // Takes a pooled query object sized for one argument. It is released in the finally block
    // inside call, so it must not be touched after the Callable finishes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // also cancel the running read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is requested; Room runs the read on its query dispatcher.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FichaLocal>() {
      @Override
      @Nullable
      public FichaLocal call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, before any row is read.
          // getColumnIndexOrThrow throws if the table lacks one of these columns, instead of
          // returning a value from the wrong column.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaNo");
          final int _cursorIndexOfBarrio = CursorUtil.getColumnIndexOrThrow(_cursor, "barrio");
          final int _cursorIndexOfCalle = CursorUtil.getColumnIndexOrThrow(_cursor, "calle");
          final int _cursorIndexOfCasaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "casaNo");
          final int _cursorIndexOfReferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "referencia");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfApodo = CursorUtil.getColumnIndexOrThrow(_cursor, "apodo");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfDentroSector = CursorUtil.getColumnIndexOrThrow(_cursor, "dentroSector");
          final int _cursorIndexOfVivJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vivJson");
          final int _cursorIndexOfVivPuntuacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivPuntuacion");
          final int _cursorIndexOfVivCualificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivCualificacion");
          final int _cursorIndexOfOpeningDate = CursorUtil.getColumnIndexOrThrow(_cursor, "openingDate");
          final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateDate");
          final int _cursorIndexOfUltimaVisita = CursorUtil.getColumnIndexOrThrow(_cursor, "ultimaVisita");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfUbicacionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "ubicacionPendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCreadaEn = CursorUtil.getColumnIndexOrThrow(_cursor, "creadaEn");
          final FichaLocal _result;
          // moveToFirst returns false on an empty result, which leads to the null return. Only the
          // first row is read even if more rows matched.
          if (_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaNo;
            _tmpFichaNo = _cursor.getString(_cursorIndexOfFichaNo);
            final String _tmpBarrio;
            _tmpBarrio = _cursor.getString(_cursorIndexOfBarrio);
            final String _tmpCalle;
            _tmpCalle = _cursor.getString(_cursorIndexOfCalle);
            final String _tmpCasaNo;
            _tmpCasaNo = _cursor.getString(_cursorIndexOfCasaNo);
            final String _tmpReferencia;
            _tmpReferencia = _cursor.getString(_cursorIndexOfReferencia);
            final String _tmpTelefono;
            _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            final String _tmpApodo;
            _tmpApodo = _cursor.getString(_cursorIndexOfApodo);
            final Double _tmpLat;
            // The null test must come before getDouble, so a stored NULL becomes a null Double
            // instead of a number.
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final boolean _tmpDentroSector;
            final int _tmp;
            // Any nonzero integer reads back as true, matching the 1/0 encoding used when binding.
            _tmp = _cursor.getInt(_cursorIndexOfDentroSector);
            _tmpDentroSector = _tmp != 0;
            final String _tmpVivJson;
            _tmpVivJson = _cursor.getString(_cursorIndexOfVivJson);
            final Integer _tmpVivPuntuacion;
            // vivPuntuacion gets the same NULL check as the coordinates, so "no score" and 0 stay
            // distinct.
            if (_cursor.isNull(_cursorIndexOfVivPuntuacion)) {
              _tmpVivPuntuacion = null;
            } else {
              _tmpVivPuntuacion = _cursor.getInt(_cursorIndexOfVivPuntuacion);
            }
            final String _tmpVivCualificacion;
            _tmpVivCualificacion = _cursor.getString(_cursorIndexOfVivCualificacion);
            final String _tmpOpeningDate;
            _tmpOpeningDate = _cursor.getString(_cursorIndexOfOpeningDate);
            final String _tmpUpdateDate;
            _tmpUpdateDate = _cursor.getString(_cursorIndexOfUpdateDate);
            final String _tmpUltimaVisita;
            if (_cursor.isNull(_cursorIndexOfUltimaVisita)) {
              _tmpUltimaVisita = null;
            } else {
              _tmpUltimaVisita = _cursor.getString(_cursorIndexOfUltimaVisita);
            }
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpUbicacionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUbicacionPendiente);
            _tmpUbicacionPendiente = _tmp_2 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_3 != 0;
            final long _tmpCreadaEn;
            _tmpCreadaEn = _cursor.getLong(_cursorIndexOfCreadaEn);
            // The argument order must match the FichaLocal constructor: uuid first, creadaEn last,
            // in the same order as the insert's column list.
            _result = new FichaLocal(_tmpUuid,_tmpFichaNo,_tmpBarrio,_tmpCalle,_tmpCasaNo,_tmpReferencia,_tmpTelefono,_tmpApodo,_tmpLat,_tmpLng,_tmpDentroSector,_tmpVivJson,_tmpVivPuntuacion,_tmpVivCualificacion,_tmpOpeningDate,_tmpUpdateDate,_tmpUltimaVisita,_tmpOrigen,_tmpPendiente,_tmpUbicacionPendiente,_tmpEdicionPendiente,_tmpCreadaEn);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query happen in finally, so both occur even if a
          // column read throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns up to n records, newest first, mapping every column the same way as porUuid.
  @Override
  public Object recientes(final int n, final Continuation<? super List<FichaLocal>> $completion) {
    // Rows sort by creadaEn descending; rows with equal creadaEn are ordered by updateDate
    // descending as text. Example: with creadaEn values 5, 9 and 9 and n = 2, the two rows with 9
    // are returned, the one with the greater updateDate string first.
    final String _sql = "SELECT * FROM fichas ORDER BY creadaEn DESC, updateDate DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // n is bound as a long for LIMIT ?. In SQLite, n = 0 returns no rows and a negative n means no
    // limit, so every row comes back.
    _statement.bindLong(_argIndex, n);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FichaLocal>>() {
      @Override
      @NonNull
      public List<FichaLocal> call() throws Exception {
        // Each call gets its own cursor; the query object was filled in on the caller's thread
        // before this Callable ran.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaNo");
          final int _cursorIndexOfBarrio = CursorUtil.getColumnIndexOrThrow(_cursor, "barrio");
          final int _cursorIndexOfCalle = CursorUtil.getColumnIndexOrThrow(_cursor, "calle");
          final int _cursorIndexOfCasaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "casaNo");
          final int _cursorIndexOfReferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "referencia");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfApodo = CursorUtil.getColumnIndexOrThrow(_cursor, "apodo");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfDentroSector = CursorUtil.getColumnIndexOrThrow(_cursor, "dentroSector");
          final int _cursorIndexOfVivJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vivJson");
          final int _cursorIndexOfVivPuntuacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivPuntuacion");
          final int _cursorIndexOfVivCualificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivCualificacion");
          final int _cursorIndexOfOpeningDate = CursorUtil.getColumnIndexOrThrow(_cursor, "openingDate");
          final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateDate");
          final int _cursorIndexOfUltimaVisita = CursorUtil.getColumnIndexOrThrow(_cursor, "ultimaVisita");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfUbicacionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "ubicacionPendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCreadaEn = CursorUtil.getColumnIndexOrThrow(_cursor, "creadaEn");
          // The list is presized from the cursor's row count, so adding the rows below does not
          // grow it.
          final List<FichaLocal> _result = new ArrayList<FichaLocal>(_cursor.getCount());
          // A new cursor sits before the first row, so moveToNext visits every row exactly once.
          // An empty result yields an empty list, never null.
          while (_cursor.moveToNext()) {
            final FichaLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaNo;
            _tmpFichaNo = _cursor.getString(_cursorIndexOfFichaNo);
            final String _tmpBarrio;
            _tmpBarrio = _cursor.getString(_cursorIndexOfBarrio);
            final String _tmpCalle;
            _tmpCalle = _cursor.getString(_cursorIndexOfCalle);
            final String _tmpCasaNo;
            _tmpCasaNo = _cursor.getString(_cursorIndexOfCasaNo);
            final String _tmpReferencia;
            _tmpReferencia = _cursor.getString(_cursorIndexOfReferencia);
            final String _tmpTelefono;
            _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            final String _tmpApodo;
            _tmpApodo = _cursor.getString(_cursorIndexOfApodo);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final boolean _tmpDentroSector;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDentroSector);
            _tmpDentroSector = _tmp != 0;
            final String _tmpVivJson;
            _tmpVivJson = _cursor.getString(_cursorIndexOfVivJson);
            final Integer _tmpVivPuntuacion;
            if (_cursor.isNull(_cursorIndexOfVivPuntuacion)) {
              _tmpVivPuntuacion = null;
            } else {
              _tmpVivPuntuacion = _cursor.getInt(_cursorIndexOfVivPuntuacion);
            }
            final String _tmpVivCualificacion;
            _tmpVivCualificacion = _cursor.getString(_cursorIndexOfVivCualificacion);
            final String _tmpOpeningDate;
            _tmpOpeningDate = _cursor.getString(_cursorIndexOfOpeningDate);
            final String _tmpUpdateDate;
            _tmpUpdateDate = _cursor.getString(_cursorIndexOfUpdateDate);
            final String _tmpUltimaVisita;
            if (_cursor.isNull(_cursorIndexOfUltimaVisita)) {
              _tmpUltimaVisita = null;
            } else {
              _tmpUltimaVisita = _cursor.getString(_cursorIndexOfUltimaVisita);
            }
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpUbicacionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUbicacionPendiente);
            _tmpUbicacionPendiente = _tmp_2 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_3 != 0;
            final long _tmpCreadaEn;
            _tmpCreadaEn = _cursor.getLong(_cursorIndexOfCreadaEn);
            // Each row becomes a new FichaLocal, built with the same argument order as in porUuid.
            _item = new FichaLocal(_tmpUuid,_tmpFichaNo,_tmpBarrio,_tmpCalle,_tmpCasaNo,_tmpReferencia,_tmpTelefono,_tmpApodo,_tmpLat,_tmpLng,_tmpDentroSector,_tmpVivJson,_tmpVivPuntuacion,_tmpVivCualificacion,_tmpOpeningDate,_tmpUpdateDate,_tmpUltimaVisita,_tmpOrigen,_tmpPendiente,_tmpUbicacionPendiente,_tmpEdicionPendiente,_tmpCreadaEn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every record whose pendiente column equals 1, in no guaranteed order because the SQL
  // has no ORDER BY.
  @Override
  public Object pendientes(final Continuation<? super List<FichaLocal>> $completion) {
    // Matches only the stored value 1. guardar writes 1 for true, and asignarNumero and
    // marcarSincronizada reset the column to 0.
    final String _sql = "SELECT * FROM fichas WHERE pendiente = 1";
    // This query has no placeholders, so the pooled object is acquired with zero arguments and
    // nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FichaLocal>>() {
      @Override
      @NonNull
      public List<FichaLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaNo");
          final int _cursorIndexOfBarrio = CursorUtil.getColumnIndexOrThrow(_cursor, "barrio");
          final int _cursorIndexOfCalle = CursorUtil.getColumnIndexOrThrow(_cursor, "calle");
          final int _cursorIndexOfCasaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "casaNo");
          final int _cursorIndexOfReferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "referencia");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfApodo = CursorUtil.getColumnIndexOrThrow(_cursor, "apodo");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfDentroSector = CursorUtil.getColumnIndexOrThrow(_cursor, "dentroSector");
          final int _cursorIndexOfVivJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vivJson");
          final int _cursorIndexOfVivPuntuacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivPuntuacion");
          final int _cursorIndexOfVivCualificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivCualificacion");
          final int _cursorIndexOfOpeningDate = CursorUtil.getColumnIndexOrThrow(_cursor, "openingDate");
          final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateDate");
          final int _cursorIndexOfUltimaVisita = CursorUtil.getColumnIndexOrThrow(_cursor, "ultimaVisita");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfUbicacionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "ubicacionPendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCreadaEn = CursorUtil.getColumnIndexOrThrow(_cursor, "creadaEn");
          // Row mapping is identical to recientes; only the WHERE clause differs.
          final List<FichaLocal> _result = new ArrayList<FichaLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FichaLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaNo;
            _tmpFichaNo = _cursor.getString(_cursorIndexOfFichaNo);
            final String _tmpBarrio;
            _tmpBarrio = _cursor.getString(_cursorIndexOfBarrio);
            final String _tmpCalle;
            _tmpCalle = _cursor.getString(_cursorIndexOfCalle);
            final String _tmpCasaNo;
            _tmpCasaNo = _cursor.getString(_cursorIndexOfCasaNo);
            final String _tmpReferencia;
            _tmpReferencia = _cursor.getString(_cursorIndexOfReferencia);
            final String _tmpTelefono;
            _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            final String _tmpApodo;
            _tmpApodo = _cursor.getString(_cursorIndexOfApodo);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final boolean _tmpDentroSector;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDentroSector);
            _tmpDentroSector = _tmp != 0;
            final String _tmpVivJson;
            _tmpVivJson = _cursor.getString(_cursorIndexOfVivJson);
            final Integer _tmpVivPuntuacion;
            if (_cursor.isNull(_cursorIndexOfVivPuntuacion)) {
              _tmpVivPuntuacion = null;
            } else {
              _tmpVivPuntuacion = _cursor.getInt(_cursorIndexOfVivPuntuacion);
            }
            final String _tmpVivCualificacion;
            _tmpVivCualificacion = _cursor.getString(_cursorIndexOfVivCualificacion);
            final String _tmpOpeningDate;
            _tmpOpeningDate = _cursor.getString(_cursorIndexOfOpeningDate);
            final String _tmpUpdateDate;
            _tmpUpdateDate = _cursor.getString(_cursorIndexOfUpdateDate);
            final String _tmpUltimaVisita;
            if (_cursor.isNull(_cursorIndexOfUltimaVisita)) {
              _tmpUltimaVisita = null;
            } else {
              _tmpUltimaVisita = _cursor.getString(_cursorIndexOfUltimaVisita);
            }
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpUbicacionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUbicacionPendiente);
            _tmpUbicacionPendiente = _tmp_2 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_3 != 0;
            final long _tmpCreadaEn;
            _tmpCreadaEn = _cursor.getLong(_cursorIndexOfCreadaEn);
            _item = new FichaLocal(_tmpUuid,_tmpFichaNo,_tmpBarrio,_tmpCalle,_tmpCasaNo,_tmpReferencia,_tmpTelefono,_tmpApodo,_tmpLat,_tmpLng,_tmpDentroSector,_tmpVivJson,_tmpVivPuntuacion,_tmpVivCualificacion,_tmpOpeningDate,_tmpUpdateDate,_tmpUltimaVisita,_tmpOrigen,_tmpPendiente,_tmpUbicacionPendiente,_tmpEdicionPendiente,_tmpCreadaEn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows that pendientes would return at the same moment, using the same pendiente = 1
  // filter.
  @Override
  public Object cuantasPendientes(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM fichas WHERE pendiente = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row even for an empty table. The else branch returning 0 is a
          // fallback for a cursor with no row.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column in the result, so it is read by position instead of by
            // name.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts every row in the table, whatever its origen or flags.
  @Override
  public Object total(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM fichas";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // As in cuantasPendientes, the single COUNT row is read at position 0, and 0 is returned
          // if no row is present.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns records with origen 'copia' whose updateDate sorts before limite, oldest first.
  @Override
  public Object vencidas(final String limite,
      final Continuation<? super List<FichaLocal>> $completion) {
    // updateDate and limite are compared as text, character by character. The result is
    // chronological only if both strings use a format whose text order matches time order. ORDER
    // BY updateDate is ascending, so the smallest string comes first.
    final String _sql = "SELECT * FROM fichas WHERE updateDate < ? AND origen = 'copia' ORDER BY updateDate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // limite is bound as a string, so the comparison stays textual even if the string looks like a
    // number.
    _statement.bindString(_argIndex, limite);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FichaLocal>>() {
      @Override
      @NonNull
      public List<FichaLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaNo");
          final int _cursorIndexOfBarrio = CursorUtil.getColumnIndexOrThrow(_cursor, "barrio");
          final int _cursorIndexOfCalle = CursorUtil.getColumnIndexOrThrow(_cursor, "calle");
          final int _cursorIndexOfCasaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "casaNo");
          final int _cursorIndexOfReferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "referencia");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfApodo = CursorUtil.getColumnIndexOrThrow(_cursor, "apodo");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfDentroSector = CursorUtil.getColumnIndexOrThrow(_cursor, "dentroSector");
          final int _cursorIndexOfVivJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vivJson");
          final int _cursorIndexOfVivPuntuacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivPuntuacion");
          final int _cursorIndexOfVivCualificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivCualificacion");
          final int _cursorIndexOfOpeningDate = CursorUtil.getColumnIndexOrThrow(_cursor, "openingDate");
          final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateDate");
          final int _cursorIndexOfUltimaVisita = CursorUtil.getColumnIndexOrThrow(_cursor, "ultimaVisita");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfUbicacionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "ubicacionPendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCreadaEn = CursorUtil.getColumnIndexOrThrow(_cursor, "creadaEn");
          // Presized from the row count; an empty result gives an empty list.
          final List<FichaLocal> _result = new ArrayList<FichaLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FichaLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaNo;
            _tmpFichaNo = _cursor.getString(_cursorIndexOfFichaNo);
            final String _tmpBarrio;
            _tmpBarrio = _cursor.getString(_cursorIndexOfBarrio);
            final String _tmpCalle;
            _tmpCalle = _cursor.getString(_cursorIndexOfCalle);
            final String _tmpCasaNo;
            _tmpCasaNo = _cursor.getString(_cursorIndexOfCasaNo);
            final String _tmpReferencia;
            _tmpReferencia = _cursor.getString(_cursorIndexOfReferencia);
            final String _tmpTelefono;
            _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            final String _tmpApodo;
            _tmpApodo = _cursor.getString(_cursorIndexOfApodo);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final boolean _tmpDentroSector;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDentroSector);
            _tmpDentroSector = _tmp != 0;
            final String _tmpVivJson;
            _tmpVivJson = _cursor.getString(_cursorIndexOfVivJson);
            final Integer _tmpVivPuntuacion;
            if (_cursor.isNull(_cursorIndexOfVivPuntuacion)) {
              _tmpVivPuntuacion = null;
            } else {
              _tmpVivPuntuacion = _cursor.getInt(_cursorIndexOfVivPuntuacion);
            }
            final String _tmpVivCualificacion;
            _tmpVivCualificacion = _cursor.getString(_cursorIndexOfVivCualificacion);
            final String _tmpOpeningDate;
            _tmpOpeningDate = _cursor.getString(_cursorIndexOfOpeningDate);
            final String _tmpUpdateDate;
            _tmpUpdateDate = _cursor.getString(_cursorIndexOfUpdateDate);
            final String _tmpUltimaVisita;
            if (_cursor.isNull(_cursorIndexOfUltimaVisita)) {
              _tmpUltimaVisita = null;
            } else {
              _tmpUltimaVisita = _cursor.getString(_cursorIndexOfUltimaVisita);
            }
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpUbicacionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUbicacionPendiente);
            _tmpUbicacionPendiente = _tmp_2 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_3 != 0;
            final long _tmpCreadaEn;
            _tmpCreadaEn = _cursor.getLong(_cursorIndexOfCreadaEn);
            // Mapping is the same as in the other list queries, so these records carry their
            // pending flags as stored.
            _item = new FichaLocal(_tmpUuid,_tmpFichaNo,_tmpBarrio,_tmpCalle,_tmpCasaNo,_tmpReferencia,_tmpTelefono,_tmpApodo,_tmpLat,_tmpLng,_tmpDentroSector,_tmpVivJson,_tmpVivPuntuacion,_tmpVivCualificacion,_tmpOpeningDate,_tmpUpdateDate,_tmpUltimaVisita,_tmpOrigen,_tmpPendiente,_tmpUbicacionPendiente,_tmpEdicionPendiente,_tmpCreadaEn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows vencidas would return for the same limite, using the same filter without the
  // ORDER BY.
  @Override
  public Object cuantasVencidas(final String limite,
      final Continuation<? super Integer> $completion) {
    // The WHERE clause must stay identical to the one in vencidas, or the count and the list will
    // disagree.
    final String _sql = "SELECT COUNT(*) FROM fichas WHERE updateDate < ? AND origen = 'copia'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, limite);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // One COUNT row is expected; 0 is returned if the cursor is empty.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every record whose ubicacionPendiente equals 1, in no guaranteed order. Rows reach
  // this state through guardar or ponerUbicacion with the flag true, and leave it through
  // ubicacionEnviada.
  @Override
  public Object ubicacionesPendientes(final Continuation<? super List<FichaLocal>> $completion) {
    // Filters only on the location flag, so a row can appear here whether or not its pendiente
    // column is set.
    final String _sql = "SELECT * FROM fichas WHERE ubicacionPendiente = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FichaLocal>>() {
      @Override
      @NonNull
      public List<FichaLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaNo");
          final int _cursorIndexOfBarrio = CursorUtil.getColumnIndexOrThrow(_cursor, "barrio");
          final int _cursorIndexOfCalle = CursorUtil.getColumnIndexOrThrow(_cursor, "calle");
          final int _cursorIndexOfCasaNo = CursorUtil.getColumnIndexOrThrow(_cursor, "casaNo");
          final int _cursorIndexOfReferencia = CursorUtil.getColumnIndexOrThrow(_cursor, "referencia");
          final int _cursorIndexOfTelefono = CursorUtil.getColumnIndexOrThrow(_cursor, "telefono");
          final int _cursorIndexOfApodo = CursorUtil.getColumnIndexOrThrow(_cursor, "apodo");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfDentroSector = CursorUtil.getColumnIndexOrThrow(_cursor, "dentroSector");
          final int _cursorIndexOfVivJson = CursorUtil.getColumnIndexOrThrow(_cursor, "vivJson");
          final int _cursorIndexOfVivPuntuacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivPuntuacion");
          final int _cursorIndexOfVivCualificacion = CursorUtil.getColumnIndexOrThrow(_cursor, "vivCualificacion");
          final int _cursorIndexOfOpeningDate = CursorUtil.getColumnIndexOrThrow(_cursor, "openingDate");
          final int _cursorIndexOfUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "updateDate");
          final int _cursorIndexOfUltimaVisita = CursorUtil.getColumnIndexOrThrow(_cursor, "ultimaVisita");
          final int _cursorIndexOfOrigen = CursorUtil.getColumnIndexOrThrow(_cursor, "origen");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfUbicacionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "ubicacionPendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCreadaEn = CursorUtil.getColumnIndexOrThrow(_cursor, "creadaEn");
          // Same presized list and row loop as the other list queries.
          final List<FichaLocal> _result = new ArrayList<FichaLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FichaLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaNo;
            _tmpFichaNo = _cursor.getString(_cursorIndexOfFichaNo);
            final String _tmpBarrio;
            _tmpBarrio = _cursor.getString(_cursorIndexOfBarrio);
            final String _tmpCalle;
            _tmpCalle = _cursor.getString(_cursorIndexOfCalle);
            final String _tmpCasaNo;
            _tmpCasaNo = _cursor.getString(_cursorIndexOfCasaNo);
            final String _tmpReferencia;
            _tmpReferencia = _cursor.getString(_cursorIndexOfReferencia);
            final String _tmpTelefono;
            _tmpTelefono = _cursor.getString(_cursorIndexOfTelefono);
            final String _tmpApodo;
            _tmpApodo = _cursor.getString(_cursorIndexOfApodo);
            final Double _tmpLat;
            if (_cursor.isNull(_cursorIndexOfLat)) {
              _tmpLat = null;
            } else {
              _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            }
            final Double _tmpLng;
            if (_cursor.isNull(_cursorIndexOfLng)) {
              _tmpLng = null;
            } else {
              _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            }
            final boolean _tmpDentroSector;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDentroSector);
            _tmpDentroSector = _tmp != 0;
            final String _tmpVivJson;
            _tmpVivJson = _cursor.getString(_cursorIndexOfVivJson);
            final Integer _tmpVivPuntuacion;
            if (_cursor.isNull(_cursorIndexOfVivPuntuacion)) {
              _tmpVivPuntuacion = null;
            } else {
              _tmpVivPuntuacion = _cursor.getInt(_cursorIndexOfVivPuntuacion);
            }
            final String _tmpVivCualificacion;
            _tmpVivCualificacion = _cursor.getString(_cursorIndexOfVivCualificacion);
            final String _tmpOpeningDate;
            _tmpOpeningDate = _cursor.getString(_cursorIndexOfOpeningDate);
            final String _tmpUpdateDate;
            _tmpUpdateDate = _cursor.getString(_cursorIndexOfUpdateDate);
            final String _tmpUltimaVisita;
            if (_cursor.isNull(_cursorIndexOfUltimaVisita)) {
              _tmpUltimaVisita = null;
            } else {
              _tmpUltimaVisita = _cursor.getString(_cursorIndexOfUltimaVisita);
            }
            final String _tmpOrigen;
            _tmpOrigen = _cursor.getString(_cursorIndexOfOrigen);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpUbicacionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfUbicacionPendiente);
            _tmpUbicacionPendiente = _tmp_2 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_3 != 0;
            final long _tmpCreadaEn;
            _tmpCreadaEn = _cursor.getLong(_cursorIndexOfCreadaEn);
            // Returned records include lat and lng, which can still be null if the row was saved
            // through guardar without coordinates.
            _item = new FichaLocal(_tmpUuid,_tmpFichaNo,_tmpBarrio,_tmpCalle,_tmpCasaNo,_tmpReferencia,_tmpTelefono,_tmpApodo,_tmpLat,_tmpLng,_tmpDentroSector,_tmpVivJson,_tmpVivPuntuacion,_tmpVivCualificacion,_tmpOpeningDate,_tmpUpdateDate,_tmpUltimaVisita,_tmpOrigen,_tmpPendiente,_tmpUbicacionPendiente,_tmpEdicionPendiente,_tmpCreadaEn);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a String, boxed number, boolean or long
  // that is bound directly, so no type converters are involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
