/*
 * Defines the app's Room database over eleven entity tables and builds one shared instance of it.
 * getInstance creates the database once under a lock and registers a chain of migrations that
 * carries a file from schema 10 up to 18 one step at a time, plus a callback. A fresh file is
 * seeded with default prices in onCreate, and every open, after any migrations have run, installs
 * SyncSchema again. Several migrations reshape rows as well as tables: 15→16 expands door and
 * window counts into opening rows and folds remedy lines into per-zone remedies, and 16→17 adds
 * uuids and queues existing rows for sync.
 */
package ru.allevik.apartmentinspector.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlin.jvm.internal.Ref

/**
 * Version 18 matches the end of the last migration, so raising it needs a new Migration registered
 * in getInstance, or the destructive fallback will wipe the data.
 */
@Database(
    entities = [
        InspectionObject::class,
        FolderEntity::class,
        ZoneEntity::class,
        RoomEntity::class,
        RoomOpening::class,
        RoomPhoto::class,
        ZoneRemedy::class,
        Photo::class,
        DefectEntry::class,
        PriceCatalogEntry::class,
        SmetaIndexOverride::class
    ],
    version = 18,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room supplies the implementations of these abstract DAO getters; roomDao is the one served
     * by hand.
     */
    abstract fun objectDao(): ObjectDao
    abstract fun folderDao(): FolderDao
    abstract fun zoneDao(): ZoneDao
    /** The checked-in [RoomDao_Impl] serves this DAO, one instance per database. */
    private val roomDaoImpl by lazy { RoomDao_Impl(this) }
    fun roomDao(): RoomDao = roomDaoImpl
    abstract fun roomOpeningDao(): RoomOpeningDao
    abstract fun roomPhotoDao(): RoomPhotoDao
    abstract fun zoneRemedyDao(): ZoneRemedyDao
    abstract fun photoDao(): PhotoDao
    abstract fun defectEntryDao(): DefectEntryDao
    abstract fun priceCatalogDao(): PriceCatalogDao
    abstract fun smetaDao(): SmetaDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only allows adding a NOT NULL column with a default, so existing catalog
                // rows get an empty category and updatedAt 0.
                db.execSQL("ALTER TABLE price_catalog ADD COLUMN category TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE price_catalog ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so existing objects get NULL.
                db.execSQL("ALTER TABLE objects ADD COLUMN clientEmail TEXT")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The five dropped tables lose their data; IF EXISTS keeps the step from failing
                // when one of them is absent.
                db.execSQL("DROP TABLE IF EXISTS estimate_positions")
                db.execSQL("DROP TABLE IF EXISTS gesn_resource_lines")
                db.execSQL("DROP TABLE IF EXISTS gesn_norm_items")
                db.execSQL("DROP TABLE IF EXISTS resource_prices")
                db.execSQL("DROP TABLE IF EXISTS work_categories")
                // code is the primary key, so each code holds at most one index override.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `smeta_index_overrides` (" +
                        "`code` TEXT NOT NULL, " +
                        "`priceIndex` REAL NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`code`))"
                )
            }
        }

        /** Счётчики окон, сантехники, светильников и розеток у помещения; таблица smeta_params удаляется. */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The counts are nullable with no default, so rooms upgraded through this step
                // hold NULL.
                listOf(
                    "windowCount", "bathCount", "sinkCount", "toiletCount",
                    "mixerCount", "lampCount", "socketCount"
                ).forEach { col -> db.execSQL("ALTER TABLE rooms ADD COLUMN `$col` INTEGER") }
                db.execSQL("DROP TABLE IF EXISTS smeta_params")
            }
        }

        /** Произвольные проёмы: флаг customOpenings и размеры двери/окна у помещения. */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Default 0 marks every existing room as non-custom, so 15→16 ignores its sizes
                // and uses standard areas.
                db.execSQL("ALTER TABLE rooms ADD COLUMN `customOpenings` INTEGER NOT NULL DEFAULT 0")
                listOf("doorWidth", "doorHeight", "windowWidth", "windowHeight").forEach { col ->
                    db.execSQL("ALTER TABLE rooms ADD COLUMN `$col` REAL")
                }
            }
        }

        /**
         * Проёмы вместо счётчиков doorCount/windowCount.
         * Старые двери/окна не теряются — разворачиваются в отдельные проёмы по площадям,
         * посчитанным по сохранённым размерам (или стандартным, если размеров нет).
         * Затем создаются фото помещений и методы устранения зон; данные из remedy_lines
         * переносятся в zone_remedies до удаления таблицы.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Openings are deleted with their room through ON DELETE CASCADE, and the index
                // below covers lookups by roomId.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `room_openings` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`roomId` INTEGER NOT NULL, " +
                        "`kind` TEXT NOT NULL, " +
                        "`area` REAL NOT NULL, " +
                        "`orderIndex` INTEGER NOT NULL, " +
                        "FOREIGN KEY(`roomId`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_room_openings_roomId` ON `room_openings` (`roomId`)")

                // Inserts count identical openings. The order counter is shared by one room's
                // doors and windows, so a room with 2 doors and 1 window gets orderIndex 0 and 1
                // for the doors and 2 for the window. The area is rounded to two decimals, e.g.
                // 1.8899999 becomes 1.89, and a count of zero inserts nothing.
                fun insert(roomId: Long, order: Ref.IntRef, kind: String, count: Int, area: Double) {
                    repeat(count) {
                        db.execSQL(
                            "INSERT INTO room_openings (roomId, kind, area, orderIndex) VALUES (?, ?, ?, ?)",
                            arrayOf<Any>(roomId, kind, Math.round(area * 100) / 100.0, order.element++)
                        )
                    }
                }
                db.query("SELECT id, doorCount, windowCount, customOpenings, doorWidth, doorHeight, windowWidth, windowHeight FROM rooms").use { c ->
                    while (c.moveToNext()) {
                        val roomId = c.getLong(0)
                        val custom = c.getInt(3) != 0
                        // A size is used only when the room has customOpenings set and a stored
                        // value above zero; a zero, negative or NULL size gives null and falls
                        // back to a default.
                        fun size(col: Int) = if (custom && !c.isNull(col) && c.getDouble(col) > 0) c.getDouble(col) else null
                        // Doors use the saved sizes when either one is present, filling a missing
                        // width with 0.8 or a missing height with 2.05, so a width of 1.0 with no
                        // height gives 1.0 × 2.05 = 2.05. With neither, the legacy door block area
                        // is used.
                        val doorArea = if (size(4) != null || size(5) != null) (size(4) ?: 0.8) * (size(5) ?: 2.05) else RoomGeometryFormulas.LEGACY_DOOR_BLOCK_AREA
                        // Window width and height fall back independently, so a non-custom room
                        // always gets the standard height times the standard width.
                        val windowArea = (size(7) ?: RoomGeometryFormulas.WINDOW_HEIGHT) * (size(6) ?: RoomGeometryFormulas.WINDOW_WIDTH)
                        val order = Ref.IntRef()
                        // A NULL door or window count is read as zero and yields no rows for that
                        // kind.
                        insert(roomId, order, RoomOpening.KIND_DOOR,   if (c.isNull(1)) 0 else c.getInt(1), doorArea)
                        insert(roomId, order, RoomOpening.KIND_WINDOW, if (c.isNull(2)) 0 else c.getInt(2), windowArea)
                    }
                }

                // Room photos are removed with their room by cascade, while deleting a linked
                // photo only clears photoId through SET NULL.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `room_photos` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`roomId` INTEGER NOT NULL, " +
                        "`filePath` TEXT NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`orderIndex` INTEGER NOT NULL, " +
                        "`photoId` INTEGER, " +
                        "FOREIGN KEY(`roomId`) REFERENCES `rooms`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , " +
                        "FOREIGN KEY(`photoId`) REFERENCES `photos`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_room_photos_roomId` ON `room_photos` (`roomId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_room_photos_photoId` ON `room_photos` (`photoId`)")

                // Zone remedies are removed with their zone by cascade.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `zone_remedies` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`zoneId` INTEGER NOT NULL, " +
                        "`method` TEXT NOT NULL, " +
                        "`unit` TEXT, " +
                        "`quantity` REAL, " +
                        "`note` TEXT, " +
                        "`orderIndex` INTEGER NOT NULL, " +
                        "`complexity` REAL, " +
                        "FOREIGN KEY(`zoneId`) REFERENCES `zones`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_zone_remedies_zoneId` ON `zone_remedies` (`zoneId`)")
                // Дедуп по (zoneId, method, unit): один метод, встречающийся в нескольких
                // дефектах зоны, попадает в список зоны один раз — количество берётся MAX, не сумма.
                db.execSQL(
                    "INSERT INTO zone_remedies (zoneId, method, unit, quantity, note, orderIndex, complexity) " +
                        "SELECT d.zoneId, r.method, r.unit, MAX(r.quantity), MAX(r.note), MIN(d.orderIndex * 1000 + r.orderIndex), MAX(r.complexity) " +
                        "FROM remedy_lines r " +
                        "JOIN defect_entries d ON d.id = r.defectEntryId " +
                        "GROUP BY d.zoneId, TRIM(r.method), COALESCE(r.unit, '')"
                )
                db.execSQL("DROP TABLE IF EXISTS remedy_lines")
            }
        }

        /**
         * Папки, автор объекта (createdBy) и uuid у синхронизируемых таблиц,
         * затем установка SyncSchema и постановка существующих строк в очередь.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // folders is created with its own uuid column, which is why the loop below skips
                // adding uuid to it.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `folders` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`name` TEXT NOT NULL, " +
                        "`orderIndex` INTEGER NOT NULL, " +
                        "`uuid` TEXT)"
                )
                db.execSQL("ALTER TABLE objects ADD COLUMN `folderId` INTEGER")
                db.execSQL("ALTER TABLE objects ADD COLUMN `createdBy` TEXT")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_objects_folderId` ON `objects` (`folderId`)")
                // Each sync table gets a uuid column and a unique index on it. Existing rows keep
                // NULL uuids, which a SQLite unique index allows in any number of rows.
                SyncSchema.tables.forEach { t ->
                    if (t.table != "folders") db.execSQL("ALTER TABLE ${t.table} ADD COLUMN `uuid` TEXT")
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_${t.table}_uuid` ON `${t.table}` (`uuid`)")
                }
                // Runs only after every uuid column and index from the loop is in place, and
                // before existing rows are queued.
                SyncSchema.install(db)
                // Строки, уже существующие на момент обновления, ставятся в очередь синхронизации.
                SyncSchema.enqueueExisting(db)
            }
        }

        /** Флаг затопления объекта, по умолчанию 0. */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Default 0 leaves every existing object unflagged.
                db.execSQL("ALTER TABLE objects ADD COLUMN `flooded` INTEGER NOT NULL DEFAULT 0")
                // SyncSchema is installed again after objects gains its column; onOpen repeats
                // this on every open.
                SyncSchema.install(db)
            }
        }

        /**
         * Double-checked locking: the unlocked read returns an instance that is already built, and
         * the second check inside synchronized stops two threads from both building one. The
         * application context is passed so the database does not keep the caller's context.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "apartment_inspector.db"
                )
                    .addMigrations(
                        MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                        MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18
                    )
                    .fallbackToDestructiveMigration()
                    .addCallback(SeedPricesCallback)
                    .build()
                    .also { INSTANCE = it }
            }
    }

    /**
     * Наполняет справочник цен дефолтными расценками при создании БД.
     */
    object SeedPricesCallback : RoomDatabase.Callback() {
        /**
         * Runs only when the database file is first created, not on upgrade, so upgraded installs
         * keep their existing catalog. Each DefaultPriceReference entry becomes one row with its
         * method, unit, price, category and updatedAt.
         */
        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            DefaultPriceReference.entries.forEach { e ->
                db.execSQL(
                    "INSERT INTO price_catalog (method, unit, unitPrice, category, updatedAt) VALUES (?, ?, ?, ?, ?)",
                    arrayOf<Any?>(e.method, e.unit, e.price, e.category, e.updatedAt)
                )
            }
        }

        /**
         * При каждом открытии БД заново устанавливает SyncSchema.
         */
        override fun onOpen(db: SupportSQLiteDatabase) {
            super.onOpen(db)
            // install is called on every open, and on the upgrade path the migrations have already
            // called it, so it runs more than once on the same database.
            SyncSchema.install(db)
        }
    }
}
