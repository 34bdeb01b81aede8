/*
 * Stores, updates and looks up MiembroLocal rows in the SQLite table miembros through Room, and
 * implements MiembroDao for callers that use Kotlin coroutines. Each write method runs its SQL
 * inside a write transaction through CoroutinesRoom.execute. The four UPDATE and DELETE methods
 * reuse one shared compiled statement each, which they acquire and release per call. Each read
 * method binds its SQL before it is dispatched, runs it with a cancellation signal, and maps each
 * cursor row into a MiembroLocal by column name. The two flags pendiente and edicionPendiente tie
 * the methods together: guardar writes them from the entity, pendientes and edicionesPendientes
 * select the rows where they are 1, and marcarSincronizados and edicionEnviada set them back to 0.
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
 * One instance wraps one RoomDatabase. The constructor builds the insertion adapter and the four
 * shared statements once, and every later call reuses them, so the instance keeps no other state.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MiembroDao_Impl implements MiembroDao {
  // Every method runs through this database. Write methods open and close transactions on it, and
  // read methods pass it to DBUtil.query.
  private final RoomDatabase __db;

  // Binds one MiembroLocal at a time into the 18-placeholder insert built below. Only guardar uses
  // it.
  private final EntityInsertionAdapter<MiembroLocal> __insertionAdapterOfMiembroLocal;

  // A SharedSQLiteStatement hands out its compiled statement through acquire(), and it must be
  // given back through release() after use. This one backs edicionEnviada.
  private final SharedSQLiteStatement __preparedStmtOfEdicionEnviada;

  // Backs marcarSincronizados, and takes one bound argument: the fichaUuid.
  private final SharedSQLiteStatement __preparedStmtOfMarcarSincronizados;

  // Backs borrarDeCopia. It takes no arguments, and its subquery reads the fichas table in the
  // same database.
  private final SharedSQLiteStatement __preparedStmtOfBorrarDeCopia;

  // Backs borrarTodo. It takes no arguments and has no WHERE clause.
  private final SharedSQLiteStatement __preparedStmtOfBorrarTodo;

  // Only builds the query objects and runs no SQL. Each statement's text is used the first time
  // its method acquires it.
  public MiembroDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMiembroLocal = new EntityInsertionAdapter<MiembroLocal>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that clashes with an existing row on a unique or primary key
        // makes SQLite delete the old row and insert the new one. Saving a member that is already
        // stored therefore overwrites all 18 columns instead of failing. The column order here
        // fixes the placeholder positions that bind() fills.
        return "INSERT OR REPLACE INTO `miembros` (`uuid`,`fichaUuid`,`name`,`nameNorm`,`cedula`,`birthDate`,`sexo`,`parentesco`,`estadoCivil`,`escolaridad`,`nacionalidad`,`grupo`,`embarazada`,`patologiasJson`,`riesgosJson`,`pendiente`,`edicionPendiente`,`cambiosPendientes`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 18 in the same order as the column list above. Moving a column in
      // one place without the other would store values in the wrong columns. SQLite has no boolean
      // type, so the three flags are written as integers; for example, embarazada = true puts 1 at
      // position 13, and false puts 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MiembroLocal entity) {
        statement.bindString(1, entity.getUuid());
        statement.bindString(2, entity.getFichaUuid());
        statement.bindString(3, entity.getName());
        statement.bindString(4, entity.getNameNorm());
        statement.bindString(5, entity.getCedula());
        statement.bindString(6, entity.getBirthDate());
        statement.bindString(7, entity.getSexo());
        statement.bindString(8, entity.getParentesco());
        statement.bindString(9, entity.getEstadoCivil());
        statement.bindString(10, entity.getEscolaridad());
        statement.bindString(11, entity.getNacionalidad());
        statement.bindString(12, entity.getGrupo());
        final int _tmp = entity.getEmbarazada() ? 1 : 0;
        statement.bindLong(13, _tmp);
        statement.bindString(14, entity.getPatologiasJson());
        statement.bindString(15, entity.getRiesgosJson());
        final int _tmp_1 = entity.getPendiente() ? 1 : 0;
        statement.bindLong(16, _tmp_1);
        final int _tmp_2 = entity.getEdicionPendiente() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        // The text is stored as given. After a successful edit send, edicionEnviada overwrites it
        // with '{}'.
        statement.bindString(18, entity.getCambiosPendientes());
      }
    };
    this.__preparedStmtOfEdicionEnviada = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears only the edit flag and resets cambiosPendientes to the text '{}'. The pendiente
        // flag and every other column keep their values. A uuid that matches no row updates
        // nothing.
        final String _query = "UPDATE miembros SET edicionPendiente = 0, cambiosPendientes = '{}' WHERE uuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarcarSincronizados = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears pendiente on every member that shares the given fichaUuid, for example all five
        // members of one ficha in a single statement. It leaves edicionPendiente and
        // cambiosPendientes alone, so a member with an unsent edit still shows up in
        // edicionesPendientes afterwards.
        final String _query = "UPDATE miembros SET pendiente = 0 WHERE fichaUuid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarDeCopia = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes the members of every ficha whose origen is 'copia' and whose own pendiente and
        // ubicacionPendiente flags in fichas are 0, as FichaDao.borrarCopia does. The member rows'
        // own pendiente and edicionPendiente flags are not consulted, so a member still marked
        // pending is deleted if its ficha qualifies. Members whose fichaUuid matches no ficha row
        // are kept, and the fichas rows themselves are not touched here.
        final String _query = "DELETE FROM miembros WHERE fichaUuid IN (SELECT uuid FROM fichas WHERE origen = 'copia' AND pendiente = 0 AND ubicacionPendiente = 0)";
        return _query;
      }
    };
    this.__preparedStmtOfBorrarTodo = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so it removes every member row, including rows whose pendiente or
        // edicionPendiente flag is still 1.
        final String _query = "DELETE FROM miembros";
        return _query;
      }
    };
  }

  // Inserts the whole list inside one write transaction. If any row's insert throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back the rows already inserted,
  // so either the whole list is stored or none of it is. An empty list opens and commits a
  // transaction that changes nothing.
  @Override
  public Object guardar(final List<MiembroLocal> miembros, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Opening the transaction before the batch makes the list commit once as a unit, rather
        // than once per row.
        __db.beginTransaction();
        try {
          __insertionAdapterOfMiembroLocal.insert(miembros);
          // Reached only after every insert has returned. This marks the transaction for commit at
          // endTransaction.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on both the normal path and the exception path. It commits only if
          // setTransactionSuccessful ran before it; otherwise it rolls back.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Marks a member's edit as delivered by clearing its edit flag and pending changes in one
  // transaction. It returns Unit whether or not a row matched the uuid.
  @Override
  public Object edicionEnviada(final String uuid, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the try blocks. The outer finally then gives
        // it back to the shared pool even when the update or the transaction throws, so the next
        // caller does not find it held.
        final SupportSQLiteStatement _stmt = __preparedStmtOfEdicionEnviada.acquire();
        int _argIndex = 1;
        // Index 1 is the single placeholder in the WHERE clause. Binding on an acquired statement
        // replaces whatever the previous caller bound.
        _stmt.bindString(_argIndex, uuid);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so an unknown uuid completes normally. A thrown
            // error skips setTransactionSuccessful, and the update is rolled back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release runs after endTransaction, because the inner finally completes first. The
          // statement goes back to the pool only after the transaction has closed.
          __preparedStmtOfEdicionEnviada.release(_stmt);
        }
      }
    }, $completion);
  }

  // Clears pendiente for every member of one ficha at once, using the same acquire, bind,
  // transaction and release sequence as edicionEnviada. A fichaUuid that matches no member changes
  // nothing and does not throw.
  @Override
  public Object marcarSincronizados(final String fichaUuid,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarcarSincronizados.acquire();
        int _argIndex = 1;
        // The fichaUuid fills the only placeholder, so every row whose fichaUuid equals it is
        // updated, not just one.
        _stmt.bindString(_argIndex, fichaUuid);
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
          __preparedStmtOfMarcarSincronizados.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the members of qualifying copy fichas in one write transaction. No value is bound,
  // because the statement's filter comes entirely from the fichas table. If no ficha qualifies,
  // the subquery is empty and no member row is removed.
  @Override
  public Object borrarDeCopia(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfBorrarDeCopia.acquire();
        try {
          __db.beginTransaction();
          try {
            // A single DELETE with a subquery picks and removes the rows in one statement. The
            // transaction wraps it so that an error rolls back any partial deletion.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfBorrarDeCopia.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the miembros table in one write transaction. The fichas table is not touched, and a
  // later deFicha for any ficha returns an empty list until guardar stores rows again.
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
            // If this throws, the rollback in endTransaction leaves every row in place. No partial
            // deletion is committed.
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

  // Returns all members whose fichaUuid equals the argument, as a list that is never null and may
  // be empty. The query runs outside a transaction, because the false flag makes it read-only. The
  // order is whatever SQLite returns, since the SQL has no ORDER BY.
  @Override
  public Object deFicha(final String fichaUuid,
      final Continuation<? super List<MiembroLocal>> $completion) {
    final String _sql = "SELECT * FROM miembros WHERE fichaUuid = ?";
    // The second argument, 1, is the number of placeholders in the SQL. RoomSQLiteQuery objects
    // come from a shared pool, so this one must be released exactly once, which the finally block
    // inside call() does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, fichaUuid);
    // Passed to CoroutinesRoom.execute so that cancelling the calling coroutine can cancel the
    // query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MiembroLocal>>() {
      @Override
      @NonNull
      public List<MiembroLocal> call() throws Exception {
        // Runs the bound query directly against the database and returns a live cursor, which the
        // finally block below must close.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each index is looked up by column name once, before the loop, so the position of the
          // columns in SELECT * does not matter. getColumnIndexOrThrow throws if the table lacks
          // any of these names, and that error reaches the caller through the coroutine.
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          // The result is sized from the row count. No match yields an empty list, not null.
          final List<MiembroLocal> _result = new ArrayList<MiembroLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MiembroLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            // Any nonzero integer reads back as true, which reverses bind's mapping where true is
            // stored as 1 and false as 0.
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            // The arguments are positional and must follow the parameter order of MiembroLocal's
            // constructor. Swapping two adjacent String values, such as cedula and birthDate,
            // would still compile but would store each value in the wrong property.
            _item = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before the pooled query is released, and both steps run even if
          // the mapping throws partway through a row.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds up to 10 members whose cedula contains the given digit string once hyphens are ignored.
  // The rows are mapped the same way as in deFicha.
  @Override
  public Object porCedula(final String digits,
      final Continuation<? super List<MiembroLocal>> $completion) {
    // The first placeholder guards against empty input: with digits = "", the condition "? != ''"
    // is false, so the result is empty instead of '%%' matching every row. Otherwise the stored
    // cedula has its hyphens removed before the match. For example, a stored "12-345-678" becomes
    // "12345678", and digits "2345" matches through '%2345%'. The input itself is not stripped, so
    // digits "12-34" would not match that row.
    final String _sql = "SELECT * FROM miembros WHERE ? != '' AND REPLACE(cedula, '-', '') LIKE '%' || ? || '%' LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Each ? is a separate parameter, so the same value is bound at index 1 for the empty check
    // and at index 2 for the LIKE pattern.
    _statement.bindString(_argIndex, digits);
    _argIndex = 2;
    _statement.bindString(_argIndex, digits);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MiembroLocal>>() {
      @Override
      @NonNull
      public List<MiembroLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          // LIMIT 10 bounds this list to at most 10 rows. Without an ORDER BY, which 10 rows come
          // back when more match is not fixed.
          final List<MiembroLocal> _result = new ArrayList<MiembroLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MiembroLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            // The field order matches deFicha's mapping exactly. Any change to MiembroLocal's
            // constructor must be made in every copy of this call.
            _item = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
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

  // Matches the search text as a substring of nameNorm, not name, and returns at most 10 rows. The
  // code does not normalize q, so the caller must pass it in the same form that nameNorm was
  // stored in. SQLite's LIKE ignores case only for ASCII letters. An empty q turns the pattern
  // into '%%', which matches any row with a non-null nameNorm, capped at 10.
  @Override
  public Object porNombre(final String q, final Continuation<? super List<MiembroLocal>> $completion) {
    // The % wildcards are added in SQL around the bound value. Any % or _ inside q also acts as a
    // wildcard, because nothing escapes them.
    final String _sql = "SELECT * FROM miembros WHERE nameNorm LIKE '%' || ? || '%' LIMIT 10";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, q);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MiembroLocal>>() {
      @Override
      @NonNull
      public List<MiembroLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          // A search with no hits returns an empty list, which the caller can tell apart from a
          // failure, since failures throw.
          final List<MiembroLocal> _result = new ArrayList<MiembroLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MiembroLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            // The mapping is identical to the other list queries, so each returned item carries
            // all 18 stored fields, not just the name.
            _item = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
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

  // Looks up a single member by uuid and resolves to null when no row matches, which the @Nullable
  // on call() reflects.
  @Override
  public Object porUuid(final String uuid, final Continuation<? super MiembroLocal> $completion) {
    final String _sql = "SELECT * FROM miembros WHERE uuid = ?";
    // One placeholder is used, filled with the uuid.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, uuid);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MiembroLocal>() {
      @Override
      @Nullable
      public MiembroLocal call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          final MiembroLocal _result;
          // moveToFirst() returns false for an empty cursor. If several rows matched, only the
          // first would be mapped and the rest ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            _result = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
          } else {
            // No row is reported as null rather than as an exception, so callers must check for
            // null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every member whose pendiente column is exactly 1, with no limit. Rows written by guardar
  // hold only 0 or 1 in this column, and marcarSincronizados sets it to 0 for a whole ficha, which
  // drops those members from this list.
  @Override
  public Object pendientes(final Continuation<? super List<MiembroLocal>> $completion) {
    final String _sql = "SELECT * FROM miembros WHERE pendiente = 1";
    // The argument count is 0 because the SQL has no placeholders. The pooled query still has to
    // be released in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MiembroLocal>>() {
      @Override
      @NonNull
      public List<MiembroLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          final List<MiembroLocal> _result = new ArrayList<MiembroLocal>(_cursor.getCount());
          // Each row with pendiente = 1 comes back with every field filled in, so the caller gets
          // the full member, not just its key.
          while (_cursor.moveToNext()) {
            final MiembroLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            _item = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
            _result.add(_item);
          }
          // An empty list means no member currently has pendiente set to 1.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every member whose edicionPendiente column is exactly 1, with no limit. edicionEnviada
  // clears the flag one uuid at a time and resets that row's cambiosPendientes to '{}', which
  // removes the member from this list.
  @Override
  public Object edicionesPendientes(final Continuation<? super List<MiembroLocal>> $completion) {
    // This filter is independent of pendiente, so a member can appear both here and in pendientes
    // at once.
    final String _sql = "SELECT * FROM miembros WHERE edicionPendiente = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MiembroLocal>>() {
      @Override
      @NonNull
      public List<MiembroLocal> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfFichaUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "fichaUuid");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNameNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "nameNorm");
          final int _cursorIndexOfCedula = CursorUtil.getColumnIndexOrThrow(_cursor, "cedula");
          final int _cursorIndexOfBirthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "birthDate");
          final int _cursorIndexOfSexo = CursorUtil.getColumnIndexOrThrow(_cursor, "sexo");
          final int _cursorIndexOfParentesco = CursorUtil.getColumnIndexOrThrow(_cursor, "parentesco");
          final int _cursorIndexOfEstadoCivil = CursorUtil.getColumnIndexOrThrow(_cursor, "estadoCivil");
          final int _cursorIndexOfEscolaridad = CursorUtil.getColumnIndexOrThrow(_cursor, "escolaridad");
          final int _cursorIndexOfNacionalidad = CursorUtil.getColumnIndexOrThrow(_cursor, "nacionalidad");
          final int _cursorIndexOfGrupo = CursorUtil.getColumnIndexOrThrow(_cursor, "grupo");
          final int _cursorIndexOfEmbarazada = CursorUtil.getColumnIndexOrThrow(_cursor, "embarazada");
          final int _cursorIndexOfPatologiasJson = CursorUtil.getColumnIndexOrThrow(_cursor, "patologiasJson");
          final int _cursorIndexOfRiesgosJson = CursorUtil.getColumnIndexOrThrow(_cursor, "riesgosJson");
          final int _cursorIndexOfPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "pendiente");
          final int _cursorIndexOfEdicionPendiente = CursorUtil.getColumnIndexOrThrow(_cursor, "edicionPendiente");
          final int _cursorIndexOfCambiosPendientes = CursorUtil.getColumnIndexOrThrow(_cursor, "cambiosPendientes");
          // The list is sized from the number of matching rows and filled in cursor order, since
          // the SQL has no ORDER BY.
          final List<MiembroLocal> _result = new ArrayList<MiembroLocal>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MiembroLocal _item;
            final String _tmpUuid;
            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
            final String _tmpFichaUuid;
            _tmpFichaUuid = _cursor.getString(_cursorIndexOfFichaUuid);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpNameNorm;
            _tmpNameNorm = _cursor.getString(_cursorIndexOfNameNorm);
            final String _tmpCedula;
            _tmpCedula = _cursor.getString(_cursorIndexOfCedula);
            final String _tmpBirthDate;
            _tmpBirthDate = _cursor.getString(_cursorIndexOfBirthDate);
            final String _tmpSexo;
            _tmpSexo = _cursor.getString(_cursorIndexOfSexo);
            final String _tmpParentesco;
            _tmpParentesco = _cursor.getString(_cursorIndexOfParentesco);
            final String _tmpEstadoCivil;
            _tmpEstadoCivil = _cursor.getString(_cursorIndexOfEstadoCivil);
            final String _tmpEscolaridad;
            _tmpEscolaridad = _cursor.getString(_cursorIndexOfEscolaridad);
            final String _tmpNacionalidad;
            _tmpNacionalidad = _cursor.getString(_cursorIndexOfNacionalidad);
            final String _tmpGrupo;
            _tmpGrupo = _cursor.getString(_cursorIndexOfGrupo);
            final boolean _tmpEmbarazada;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEmbarazada);
            _tmpEmbarazada = _tmp != 0;
            final String _tmpPatologiasJson;
            _tmpPatologiasJson = _cursor.getString(_cursorIndexOfPatologiasJson);
            final String _tmpRiesgosJson;
            _tmpRiesgosJson = _cursor.getString(_cursorIndexOfRiesgosJson);
            final boolean _tmpPendiente;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfPendiente);
            _tmpPendiente = _tmp_1 != 0;
            final boolean _tmpEdicionPendiente;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfEdicionPendiente);
            _tmpEdicionPendiente = _tmp_2 != 0;
            final String _tmpCambiosPendientes;
            _tmpCambiosPendientes = _cursor.getString(_cursorIndexOfCambiosPendientes);
            // cambiosPendientes is returned exactly as stored. Interpreting its contents is left
            // to the caller.
            _item = new MiembroLocal(_tmpUuid,_tmpFichaUuid,_tmpName,_tmpNameNorm,_tmpCedula,_tmpBirthDate,_tmpSexo,_tmpParentesco,_tmpEstadoCivil,_tmpEscolaridad,_tmpNacionalidad,_tmpGrupo,_tmpEmbarazada,_tmpPatologiasJson,_tmpRiesgosJson,_tmpPendiente,_tmpEdicionPendiente,_tmpCambiosPendientes);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cleanup matches the other queries, so neither the cursor nor the pooled query is
          // left open after an error.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps directly to a String or a boolean, so this DAO
  // needs no type converter classes.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
