/*
 * Implements VisitaDao over Room's `visitas` table, so that visits recorded on the phone can be
 * saved, listed while pending, counted, marked as uploaded or wiped. The constructor builds one
 * insert adapter and two shared statements against the given database. Each DAO method wraps its
 * work in a Callable and hands it to CoroutinesRoom.execute, which runs it as a suspend call.
 * Writes pass true to run inside a transaction, and reads pass false with a cancellation signal.
 * The pendiente flag links the methods: guardar stores it, cuantasPendientes and pendientes read
 * rows where it is 1, and marcarSincronizada clears it for one uuid.
 */
package app.sylerix.movil.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class VisitaDao_Impl implements VisitaDao {
  // Every Callable below runs its statements, transactions and cursors through this one database.
  private final RoomDatabase __db;

  // Built once and reused by every guardar call. With OR REPLACE, a row that conflicts with an
  // existing one on a unique column replaces that row instead of failing, pendiente included, so
  // re-saving a visit as pending makes it pending again.
  private final EntityInsertionAdapter<VisitaLocal> __insertionAdapterOfVisitaLocal;

  // Shared statements are compiled once and lent out by acquire. Each use must be paired with
  // release, or later calls cannot reuse the statement.
  private final SharedSQLiteStatement __preparedStmtOfMarcarSincronizada;

  private final SharedSQLiteStatement __preparedStmtOfBorrarTodo;

  public VisitaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVisitaLocal = new EntityInsertionAdapter<VisitaLocal>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order fixes bind indexes 1 to 18 below.
        return "INSERT OR REPLACE INTO `visitas` (`uuid`,`fichaUuid`,`miembroUuid`,`fecha`,`motivo`,`problemas`,`acciones`,`proximaFecha`,`persona`,`taSis`,`taDia`,`fc`,`fr`,`temp`,`spo2`,`glicemia`,`peso`,`pendiente`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final VisitaLocal entity) {
        // Each index must match the column's position in createQuery. Indexes 1 to 17 all bind
        // strings, so swapping two of them would store values in the wrong columns without any
        // error.
        statement.bindString(1, entity.getUuid());
        statement.bindString(2, entity.getFichaUuid());
        statement.bindString(3, entity.getMiembroUuid());
        statement.bindString(4, entity.getFecha());
        statement.bindString(5, entity.getMotivo());
        statement.bindString(6, entity.getProblemas());
        statement.bindString(7, entity.getAcciones());
        statement.bindString(8, entity.getProximaFecha());
        statement.bindString(9, entity.getPersona());
        statement.bindString(10, entity.getTaSis());
        statement.bindString(11, entity.getTaDia());
        statement.bindString(12, entity.getFc());
        statement.bindString(13, entity.getFr());
        statement.bindString(14, entity.getTemp());
        statement.bindString(15, entity.getSpo2());
        statement.bindString(16, entity.getGlicemia());
        statement.bindString(17, entity.getPeso());
        // Stored as 1 or 0; the queries select pendiente = 1 exactly.
        final int _tmp = entity.getPendiente() ? 1 : 0;
        statement.bindLong(18, _tmp);
      }
    };
    this.__preparedStmtOfMarcarSincronizada = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE visitas SET pendiente = 0 WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarTodo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM visitas";
        return _query;
      }
    };
  }

  @Override
  public Object guardar(final VisitaLocal v, final Continuation<? super Unit> $completion) {
    // Passing true makes CoroutinesRoom run the Callable as a transactional write. The Callable
    // still opens its own transaction around the insert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped, so endTransaction in the
        // finally block rolls back and the exception propagates to the caller of guardar.
        __db.beginTransaction();
        try {
          __insertionAdapterOfVisitaLocal.insert(v);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // An unknown uuid updates nothing and raises no error.
  @Override
  public Object marcarSincronizada(final String uuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The uuid is bound to the single placeholder before the transaction opens. Index 1 is the
        // only parameter in the UPDATE.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarcarSincronizada.acquire();
        int _argIndex = 1;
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
          // The release is in the outer finally so the statement is returned even when the update
          // or the transaction throws.
          __preparedStmtOfMarcarSincronizada.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object borrarTodo(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Nothing is bound: the DELETE has no WHERE clause and removes every row, pending or
        // already synced.
        final SupportSQLiteStatement _stmt = __preparedStmtOfBorrarTodo.acquire();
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
          __preparedStmtOfBorrarTodo.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object cuantasPendientes(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM visitas WHERE pendiente = 1";
    // Zero arguments because the SQL has no placeholders. The query object is released in the
    // Callable's finally block, after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without a transaction. The cancellation signal lets cancelling the
    // calling coroutine abort the running query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row, so the first column holds the count. For example, three
          // pending visits give 3. If the cursor had no row, the result falls back to 0.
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
          // The pooled query goes back to Room here and must not be used after this point.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object pendientes(final Continuation<? super List<VisitaLocal>> $completion) {
    final String _sql = "SELECT * FROM visitas WHERE pendiente = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VisitaLocal>>() {
      @Override
      @NonNull
      public List<VisitaLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up once by column name, so the column order of SELECT * does not
          // matter. A missing column throws before any row is read.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfMiembroUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "miembroUuid");
          final int _cursorIndexOfFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "fecha");
          final int _cursorIndexOfMotivo = CursorUtil.getColumnIndexOrThrow(_cursor, "motivo");
          final int _cursorIndexOfProblemas = CursorUtil.getColumnIndexOrThrow(_cursor, "problemas");
          final int _cursorIndexOfAcciones = CursorUtil.getColumnIndexOrThrow(_cursor, "acciones");
          final int _cursorIndexOfProximaFecha = CursorUtil.getColumnIndexOrThrow(_cursor, "proximaFecha");
          final int _cursorIndexOfPersona = CursorUtil.getColumnIndexOrThrow(_cursor, "persona");
          final int _cursorIndexOfTaSis = CursorUtil.getColumnIndexOrThrow(_cursor, "taSis");
          final int _cursorIndexOfTaDia = CursorUtil.getColumnIndexOrThrow(_cursor, "taDia");
          final int _cursorIndexOfFc = CursorUtil.getColumnIndexOrThrow(_cursor, "fc");
          final int _cursorIndexOfFr = CursorUtil.getColumnIndexOrThrow(_cursor, "fr");
          final int _cursorIndexOfTemp = CursorUtil.getColumnIndexOrThrow(_cursor, "temp");
          final int _cursorIndexOfSpo2 = CursorUtil.getColumnIndexOrThrow(_cursor, "spo2");
          final int _cursorIndexOfGlicemia = CursorUtil.getColumnIndexOrThrow(_cursor, "glicemia");
          final int _cursorIndexOfPeso = CursorUtil.getColumnIndexOrThrow(_cursor, "peso");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          // The list is pre-sized to the row count. No pending rows give an empty list, not null.
          final List<VisitaLocal> _result = new ArrayList<VisitaLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VisitaLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpMiembroUuid;
            _tmpMiembroUuid = _cursor.getString(_cursorIndexOfMiembroUuid);
            final String _tmpFecha;
            _tmpFecha = _cursor.getString(_cursorIndexOfFecha);
            final String _tmpMotivo;
            _tmpMotivo = _cursor.getString(_cursorIndexOfMotivo);
            final String _tmpProblemas;
            _tmpProblemas = _cursor.getString(_cursorIndexOfProblemas);
            final String _tmpAcciones;
            _tmpAcciones = _cursor.getString(_cursorIndexOfAcciones);
            final String _tmpProximaFecha;
            _tmpProximaFecha = _cursor.getString(_cursorIndexOfProximaFecha);
            final String _tmpPersona;
            _tmpPersona = _cursor.getString(_cursorIndexOfPersona);
            final String _tmpTaSis;
            _tmpTaSis = _cursor.getString(_cursorIndexOfTaSis);
            final String _tmpTaDia;
            _tmpTaDia = _cursor.getString(_cursorIndexOfTaDia);
            final String _tmpFc;
            _tmpFc = _cursor.getString(_cursorIndexOfFc);
            final String _tmpFr;
            _tmpFr = _cursor.getString(_cursorIndexOfFr);
            final String _tmpTemp;
            _tmpTemp = _cursor.getString(_cursorIndexOfTemp);
            final String _tmpSpo2;
            _tmpSpo2 = _cursor.getString(_cursorIndexOfSpo2);
            final String _tmpGlicemia;
            _tmpGlicemia = _cursor.getString(_cursorIndexOfGlicemia);
            final String _tmpPeso;
            _tmpPeso = _cursor.getString(_cursorIndexOfPeso);
            final boolean _tmpPendiente;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPendiente);
            // Any non-zero value reads as true. A row saved with pendiente = true is stored as 1
            // and comes back true here.
            _tmpPendiente = _tmp != 0;
            // Arguments are positional and must follow VisitaLocal's constructor order. Two
            // adjacent string fields passed in the wrong order would compile and silently swap
            // values.
            _item = new VisitaLocal(_tmpUuid,_tmpFichaUuid,_tmpMiembroUuid,_tmpFecha,_tmpMotivo,_tmpProblemas,_tmpAcciones,_tmpProximaFecha,_tmpPersona,_tmpTaSis,_tmpTaDia,_tmpFc,_tmpFr,_tmpTemp,_tmpSpo2,_tmpGlicemia,_tmpPeso,_tmpPendiente);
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

  // No type converters: every column is a String or a boolean stored as an integer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
