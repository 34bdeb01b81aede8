/*
 * Implements the Room database behind BaseDatos with three tables: fichas, miembros and visitas.
 * createOpenHelper wires a schema-version-2 delegate into the configured SQLite helper. On a new
 * file the delegate creates the tables, and on each open it checks them against the expected
 * columns. It also forwards create, open and destructive-migration events to any registered
 * callbacks. The invalidation tracker watches the same three tables, and each DAO accessor lazily
 * builds a single cached instance per database object. clearAllTables empties every table in one
 * transaction, then checkpoints the write-ahead log and, when possible, compacts the file.
 */
package app.sylerix.movil.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unchecked and deprecation warnings are suppressed for the whole class because it overrides Room
 * hooks that use raw callback lists and deprecated members.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BaseDatos_Impl extends BaseDatos {
  // Cached FichaDao, null until fichas() is first called. It is volatile so the unlocked first
  // read in fichas() sees an instance fully published by another thread.
  private volatile FichaDao _fichaDao;

  // Cached MiembroDao, filled lazily by miembros() under the same volatile double-checked scheme
  // as the FichaDao cache.
  private volatile MiembroDao _miembroDao;

  // Cached VisitaDao, filled lazily by visitas() under the same volatile double-checked scheme as
  // the FichaDao cache.
  private volatile VisitaDao _visitaDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is built for schema version 2. The two hash strings passed after it are
    // compared on open with the value stored in room_master_table, and a mismatch stops the
    // database from opening rather than letting it be used with a different schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // In fichas only lat, lng, vivPuntuacion and ultimaVisita may be NULL. Flag-like fields
        // such as pendiente and dentroSector are stored as INTEGER, and uuid is the sole primary
        // key with no indexes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `fichas` (`uuid` TEXT NOT NULL, `fichaNo` TEXT NOT NULL, `barrio` TEXT NOT NULL, `calle` TEXT NOT NULL, `casaNo` TEXT NOT NULL, `referencia` TEXT NOT NULL, `telefono` TEXT NOT NULL, `apodo` TEXT NOT NULL, `lat` REAL, `lng` REAL, `dentroSector` INTEGER NOT NULL, `vivJson` TEXT NOT NULL, `vivPuntuacion` INTEGER, `vivCualificacion` TEXT NOT NULL, `openingDate` TEXT NOT NULL, `updateDate` TEXT NOT NULL, `ultimaVisita` TEXT, `origen` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, `ubicacionPendiente` INTEGER NOT NULL, `edicionPendiente` INTEGER NOT NULL, `creadaEn` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        // Every miembros column is NOT NULL. fichaUuid is a plain TEXT column with no declared
        // foreign key, so SQLite does not check that the referenced ficha exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS `miembros` (`uuid` TEXT NOT NULL, `fichaUuid` TEXT NOT NULL, `name` TEXT NOT NULL, `nameNorm` TEXT NOT NULL, `cedula` TEXT NOT NULL, `birthDate` TEXT NOT NULL, `sexo` TEXT NOT NULL, `parentesco` TEXT NOT NULL, `estadoCivil` TEXT NOT NULL, `escolaridad` TEXT NOT NULL, `nacionalidad` TEXT NOT NULL, `grupo` TEXT NOT NULL, `embarazada` INTEGER NOT NULL, `patologiasJson` TEXT NOT NULL, `riesgosJson` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, `edicionPendiente` INTEGER NOT NULL, `cambiosPendientes` TEXT NOT NULL, PRIMARY KEY(`uuid`))");
        // Vital signs in visitas (taSis, taDia, fc, fr, temp, spo2, glicemia, peso) are stored as
        // NOT NULL TEXT rather than numbers. An unrecorded value therefore has to be written as
        // some string rather than NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `visitas` (`uuid` TEXT NOT NULL, `fichaUuid` TEXT NOT NULL, `miembroUuid` TEXT NOT NULL, `fecha` TEXT NOT NULL, `motivo` TEXT NOT NULL, `problemas` TEXT NOT NULL, `acciones` TEXT NOT NULL, `proximaFecha` TEXT NOT NULL, `persona` TEXT NOT NULL, `taSis` TEXT NOT NULL, `taDia` TEXT NOT NULL, `fc` TEXT NOT NULL, `fr` TEXT NOT NULL, `temp` TEXT NOT NULL, `spo2` TEXT NOT NULL, `glicemia` TEXT NOT NULL, `peso` TEXT NOT NULL, `pendiente` INTEGER NOT NULL, PRIMARY KEY(`uuid`))");
        // The master table is kept apart from the entity tables. dropAllTables leaves it in place,
        // so the identity row survives a destructive rebuild until the next createAllTables
        // overwrites it.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, even if this runs
        // on a file that already has one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8af35b86abb4df0cc0441b4880a4c0a7')");
      }

      // Runs when the database has to be rebuilt destructively: the three entity tables are
      // dropped and registered callbacks are told afterwards.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `fichas`");
        db.execSQL("DROP TABLE IF EXISTS `miembros`");
        db.execSQL("DROP TABLE IF EXISTS `visitas`");
        // The callback list is read once into a local so the null check and the loop use the same
        // reference. It is null when no callbacks were registered, and then nothing is notified.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Called for a brand-new file after the tables exist, so callbacks can seed data against the
      // finished schema.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker is initialised because the tracker and anything a
        // callback triggers work through this open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Before a migration runs, any full-text-search content sync triggers are removed so they
        // cannot fire while tables are being changed.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // No work is needed after a migration, so this hook is left empty.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Rebuilds the expected shape of each table and compares it with what TableInfo.read finds
      // in the file, checking fichas, then miembros, then visitas. It returns the first mismatch
      // with both descriptions. For example, a version-1 file migrated without adding creadaEn
      // fails here on fichas, naming FichaLocal.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Initial capacity 22 matches the number of fichas columns put below.
        final HashMap<String, TableInfo.Column> _columnsFichas = new HashMap<String, TableInfo.Column>(22);
        // Arguments are name, SQL type, not-null flag and primary-key position. Position 1 marks
        // uuid as the only key column, and 0 marks a column outside the key.
        _columnsFichas.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("fichaNo", new TableInfo.Column("fichaNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("barrio", new TableInfo.Column("barrio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("calle", new TableInfo.Column("calle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("casaNo", new TableInfo.Column("casaNo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("referencia", new TableInfo.Column("referencia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("telefono", new TableInfo.Column("telefono", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("apodo", new TableInfo.Column("apodo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // lat and lng are passed false for not-null, matching the REAL columns created without NOT
        // NULL. Changing one side alone breaks validation.
        _columnsFichas.put("lat", new TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("lng", new TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("dentroSector", new TableInfo.Column("dentroSector", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("vivJson", new TableInfo.Column("vivJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("vivPuntuacion", new TableInfo.Column("vivPuntuacion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("vivCualificacion", new TableInfo.Column("vivCualificacion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("openingDate", new TableInfo.Column("openingDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("updateDate", new TableInfo.Column("updateDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("ultimaVisita", new TableInfo.Column("ultimaVisita", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("origen", new TableInfo.Column("origen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("pendiente", new TableInfo.Column("pendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("ubicacionPendiente", new TableInfo.Column("ubicacionPendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("edicionPendiente", new TableInfo.Column("edicionPendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichas.put("creadaEn", new TableInfo.Column("creadaEn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Both sets are empty, so the expected fichas table declares no foreign keys and no
        // indices.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFichas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFichas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFichas = new TableInfo("fichas", _columnsFichas, _foreignKeysFichas, _indicesFichas);
        final TableInfo _existingFichas = TableInfo.read(db, "fichas");
        // Any difference in columns, types, nullability or key position makes this fail. The
        // message names the entity class so the mismatching model is easy to find.
        if (!_infoFichas.equals(_existingFichas)) {
          return new RoomOpenHelper.ValidationResult(false, "fichas(app.sylerix.movil.data.FichaLocal).\n"
                  + " Expected:\n" + _infoFichas + "\n"
                  + " Found:\n" + _existingFichas);
        }
        // Capacity 18 matches the miembros column count, and the check follows the same pattern as
        // fichas.
        final HashMap<String, TableInfo.Column> _columnsMiembros = new HashMap<String, TableInfo.Column>(18);
        _columnsMiembros.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("fichaUuid", new TableInfo.Column("fichaUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("nameNorm", new TableInfo.Column("nameNorm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("cedula", new TableInfo.Column("cedula", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("birthDate", new TableInfo.Column("birthDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("sexo", new TableInfo.Column("sexo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("parentesco", new TableInfo.Column("parentesco", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("estadoCivil", new TableInfo.Column("estadoCivil", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("escolaridad", new TableInfo.Column("escolaridad", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("nacionalidad", new TableInfo.Column("nacionalidad", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("grupo", new TableInfo.Column("grupo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("embarazada", new TableInfo.Column("embarazada", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("patologiasJson", new TableInfo.Column("patologiasJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("riesgosJson", new TableInfo.Column("riesgosJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("pendiente", new TableInfo.Column("pendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("edicionPendiente", new TableInfo.Column("edicionPendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMiembros.put("cambiosPendientes", new TableInfo.Column("cambiosPendientes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMiembros = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMiembros = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMiembros = new TableInfo("miembros", _columnsMiembros, _foreignKeysMiembros, _indicesMiembros);
        final TableInfo _existingMiembros = TableInfo.read(db, "miembros");
        if (!_infoMiembros.equals(_existingMiembros)) {
          return new RoomOpenHelper.ValidationResult(false, "miembros(app.sylerix.movil.data.MiembroLocal).\n"
                  + " Expected:\n" + _infoMiembros + "\n"
                  + " Found:\n" + _existingMiembros);
        }
        // Capacity 18 matches the visitas column count, including the eight vital-sign text
        // columns.
        final HashMap<String, TableInfo.Column> _columnsVisitas = new HashMap<String, TableInfo.Column>(18);
        _columnsVisitas.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("fichaUuid", new TableInfo.Column("fichaUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("miembroUuid", new TableInfo.Column("miembroUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("fecha", new TableInfo.Column("fecha", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("motivo", new TableInfo.Column("motivo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("problemas", new TableInfo.Column("problemas", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("acciones", new TableInfo.Column("acciones", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("proximaFecha", new TableInfo.Column("proximaFecha", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("persona", new TableInfo.Column("persona", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("taSis", new TableInfo.Column("taSis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("taDia", new TableInfo.Column("taDia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("fc", new TableInfo.Column("fc", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("fr", new TableInfo.Column("fr", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("temp", new TableInfo.Column("temp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("spo2", new TableInfo.Column("spo2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("glicemia", new TableInfo.Column("glicemia", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("peso", new TableInfo.Column("peso", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVisitas.put("pendiente", new TableInfo.Column("pendiente", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVisitas = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVisitas = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVisitas = new TableInfo("visitas", _columnsVisitas, _foreignKeysVisitas, _indicesVisitas);
        final TableInfo _existingVisitas = TableInfo.read(db, "visitas");
        if (!_infoVisitas.equals(_existingVisitas)) {
          return new RoomOpenHelper.ValidationResult(false, "visitas(app.sylerix.movil.data.VisitaLocal).\n"
                  + " Expected:\n" + _infoVisitas + "\n"
                  + " Found:\n" + _existingVisitas);
        }
        // Reached only when all three tables matched, so opening can continue.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8af35b86abb4df0cc0441b4880a4c0a7", "5e3c728802b52a96700ce9696f1fc8ab");
    // The file name and context come from the Room configuration. The RoomOpenHelper callback
    // built above is what drives create, migrate, validate and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory in the configuration chooses the concrete SQLite helper implementation. This
    // method only supplies its settings.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no full-text shadow tables or views to map, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only the tables listed here raise change notifications. A new entity table must be added to
    // this list or observers of it will not refresh.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "fichas","miembros","visitas");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because deleting every row and vacuuming can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Deleting all three tables inside one transaction makes the wipe all-or-nothing. If one
      // DELETE throws, none of the tables is emptied.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `fichas`");
      _db.execSQL("DELETE FROM `miembros`");
      _db.execSQL("DELETE FROM `visitas`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction is ended in finally, so a failed DELETE is rolled back instead of leaving
      // the transaction open.
      super.endTransaction();
      // A full checkpoint copies the write-ahead log back into the main file before compaction,
      // and the result cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller still holds an outer transaction,
      // compaction is skipped and only the deletes take effect.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface is mapped to the converter classes its implementation declares, so Room
    // can check at build time that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FichaDao.class, FichaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MiembroDao.class, MiembroDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VisitaDao.class, VisitaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The set is empty because no auto-migration specs are declared.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty because there are no automatic migrations; moving from one schema version
    // to another relies on any migrations given to the builder.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FichaDao fichas() {
    // Fast path: once a FichaDao exists it is returned without taking the lock.
    if (_fichaDao != null) {
      return _fichaDao;
    } else {
      // Locking on this and checking again means two threads that both saw null still end up
      // sharing one FichaDao_Impl.
      synchronized(this) {
        if(_fichaDao == null) {
          _fichaDao = new FichaDao_Impl(this);
        }
        return _fichaDao;
      }
    }
  }

  @Override
  public MiembroDao miembros() {
    // Fast path: once a MiembroDao exists it is returned without taking the lock.
    if (_miembroDao != null) {
      return _miembroDao;
    } else {
      // Locking on this and checking again keeps a single MiembroDao_Impl when threads race on the
      // first call.
      synchronized(this) {
        if(_miembroDao == null) {
          _miembroDao = new MiembroDao_Impl(this);
        }
        return _miembroDao;
      }
    }
  }

  @Override
  public VisitaDao visitas() {
    // Fast path: once a VisitaDao exists it is returned without taking the lock.
    if (_visitaDao != null) {
      return _visitaDao;
    } else {
      // Locking on this and checking again keeps a single VisitaDao_Impl when threads race on the
      // first call.
      synchronized(this) {
        if(_visitaDao == null) {
          _visitaDao = new VisitaDao_Impl(this);
        }
        return _visitaDao;
      }
    }
  }
}
