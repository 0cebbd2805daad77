package ru.allevik.apartmentinspector.data

import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Синхронизируемая модель приложения: список таблиц данных (с привязкой
 * к их внешним UUID — стабильным межустройственным идентификаторам) +
 * генератор SQLite-триггеров, ведущих журнал изменений (outbox).
 *
 * Связи передаются как UUID, локальные `Long`-ключи остаются внутри устройства.
 */
object SyncSchema {

    // SQL-фрагменты, повторяющиеся в trigger'ах ниже: вычисление нового uuid
    // и проверка, что сейчас не идёт применение входящих данных.
    private const val NEW_UUID = "lower(hex(randomblob(16)))"
    /**
     * A missing 'applying' row makes the subquery NULL, and NULL IS NOT '1' is true, so changes
     * are still logged unless the flag is exactly '1'.
     */
    private const val NOT_APPLYING = "(SELECT value FROM sync_state WHERE key = 'applying') IS NOT '1'"

    /** Таблица outbox: (type, localId, seq) — строки, изменения которых нужно отправить. */
    const val OUTBOX = "sync_outbox"
    /** Таблица tombstones: (type, uuid) — удалённые локально объекты. */
    const val TOMBSTONES = "sync_tombstones"
    /** Key/value: «идёт применение входящего batch» — флаг, который подавляет запись в outbox
     *  (из БД), чтобы СКАЧАННЫЕ данные не считались локальными изменениями. */
    const val STATE = "sync_state"

    /**
     * Every parent and ref type appears in this list before the tables that point to it, for
     * example folder before object and photo before room_photo.
     */
    val tables: List<SyncTable> = listOf(
        SyncTable(
            type = "folder",
            table = "folders",
            columns = text("name") + int("orderIndex"),
        ),
        SyncTable(
            type = "object",
            table = "objects",
            columns = text(
                "title", "address", "clientName", "clientPassport",
                "zaklStreetAddress", "zaklHouseNumber", "zaklApartmentNumber",
                "clientEmail", "createdBy",
            ) + int("inspectionDate", "createdAt", "flooded"),
            refs = listOf(SyncRef("folderId", "folder", "folder")),
        ),
        SyncTable(
            type = "room",
            table = "rooms",
            parent = SyncRef("objectId", "object", "object"),
            columns = text("name") +
                int("orderIndex", "bathCount", "sinkCount", "toiletCount", "mixerCount", "lampCount", "socketCount") +
                real("perimeter", "area", "height"),
        ),
        SyncTable(
            type = "zone",
            table = "zones",
            parent = SyncRef("roomId", "room", "room"),
            columns = text("name") + int("orderIndex"),
        ),
        SyncTable(
            type = "defect",
            table = "defect_entries",
            parent = SyncRef("zoneId", "zone", "zone"),
            columns = text("description", "normReference") + int("number", "orderIndex"),
        ),
        SyncTable(
            type = "remedy",
            table = "zone_remedies",
            parent = SyncRef("zoneId", "zone", "zone"),
            columns = text("method", "unit", "note") + int("orderIndex") + real("quantity", "complexity"),
        ),
        SyncTable(
            type = "photo",
            table = "photos",
            parent = SyncRef("defectEntryId", "defect", "defect"),
            columns = text("caption") + int("createdAt", "orderIndex"),
            fileColumn = "filePath",
        ),
        SyncTable(
            type = "opening",
            table = "room_openings",
            parent = SyncRef("roomId", "room", "room"),
            columns = text("kind") + int("orderIndex") + real("area"),
        ),
        SyncTable(
            type = "room_photo",
            table = "room_photos",
            parent = SyncRef("roomId", "room", "room"),
            refs = listOf(SyncRef("photoId", "photo", "photo")),
            columns = int("createdAt", "orderIndex"),
            fileColumn = "filePath",
        ),
    )

    /**
     * associateBy keeps the last entry for a repeated key, so each type must be unique or earlier
     * tables disappear from this map.
     */
    val byType: Map<String, SyncTable> = tables.associateBy { it.type }

    // Суффиксы всех trigger'ов, создаваемых для каждой таблицы.
    private val TRIGGER_SUFFIXES = listOf("ai", "ai_log", "au_keep", "au_log", "ad_log")

    private fun text(vararg names: String) = names.map { SyncColumn(it, SyncColumn.Kind.TEXT) }
    private fun int(vararg names: String) = names.map { SyncColumn(it, SyncColumn.Kind.INTEGER) }
    private fun real(vararg names: String) = names.map { SyncColumn(it, SyncColumn.Kind.REAL) }

    /**
     * Создаёт таблицы журнала (outbox/tombstones/state) и trigger'ы —
     * по одному набору на каждую таблицу данных из [tables]. Trigger'ы:
     *
     * - AFTER INSERT: проставляет новый UUID, если он не задан — переносной
     *   идентификатор (внутренние id отличаются на каждом устройстве).
     * - AFTER INSERT, если sync_state.applying != '1': журнал → outbox.
     * - AFTER UPDATE, если uuid стал NULL: восстановление uuid.
     * - AFTER UPDATE, если sync_state.applying != '1': журнал → outbox.
     * - AFTER DELETE, если sync_state.applying != '1' и uuid задан: удаление → tombstones,
     *   строка убирается из outbox.
     *
     * Флаг `applying` в [STATE] нужен, чтобы применение полученных данных
     * не попадало в outbox и не отправлялось обратно на сервер.
     *
     * Идемпотентна (DROP TRIGGER IF EXISTS + CREATE): безопасно вызывать при
     * каждом открытии БД.
     */
    fun install(db: SupportSQLiteDatabase) {
        // The (type, localId) key allows only one pending entry per row, so repeated edits of a
        // row never pile up.
        db.execSQL("CREATE TABLE IF NOT EXISTS $OUTBOX (type TEXT NOT NULL, localId INTEGER NOT NULL, seq INTEGER NOT NULL, PRIMARY KEY(type, localId))")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TOMBSTONES (type TEXT NOT NULL, uuid TEXT NOT NULL, PRIMARY KEY(type, uuid))")
        db.execSQL("CREATE TABLE IF NOT EXISTS $STATE (key TEXT PRIMARY KEY NOT NULL, value TEXT)")

        // OR IGNORE keeps an existing row, and the UPDATE below then forces the flag back to '0'
        // either way.
        db.execSQL("INSERT OR IGNORE INTO $STATE (key, value) VALUES ('applying', '0')")
        // Страховка на случай прерванного применения: сбрасываем флаг.
        db.execSQL("UPDATE $STATE SET value = '0' WHERE key = 'applying'")

        for (t in tables) {
            val (table, type) = t.table to t.type
            // Пересоздаём trigger'ы, чтобы при изменении списка колонок
            // (а значит и тела trigger'ов) не оставался старый SQL.
            for (suffix in TRIGGER_SUFFIXES) {
                // CREATE TRIGGER below has no IF NOT EXISTS and would fail on a second run without
                // these drops.
                db.execSQL("DROP TRIGGER IF EXISTS sync_${table}_$suffix")
            }

            // Запись в outbox под эту конкретную строку localId.
            val enqueue = "DELETE FROM $OUTBOX WHERE type = '$type' AND localId = NEW.id; " +
                "INSERT INTO $OUTBOX (type, localId, seq) VALUES ('$type', NEW.id, " +
                "(SELECT COALESCE(MAX(seq), 0) + 1 FROM $OUTBOX));"

            // This runs even while incoming data is applied, and it only fills a NULL uuid, so a
            // uuid that arrives with the data is kept.
            db.execSQL(
                """
                CREATE TRIGGER sync_${table}_ai
                AFTER INSERT ON $table
                BEGIN
                  UPDATE $table SET uuid = $NEW_UUID WHERE id = NEW.id AND uuid IS NULL;
                END
                """.trimIndent(),
            )
            // enqueue deletes the old entry before inserting, so an edited row moves to the end of
            // the queue. With seqs 1, 2 and 3, editing the seq 1 row gives it seq 4.
            db.execSQL(
                """
                CREATE TRIGGER sync_${table}_ai_log
                AFTER INSERT ON $table
                WHEN $NOT_APPLYING
                BEGIN
                  $enqueue
                END
                """.trimIndent(),
            )
            // Не даёт обнулить uuid при UPDATE: возвращает прежний или создаёт новый.
            db.execSQL(
                """
                CREATE TRIGGER sync_${table}_au_keep
                AFTER UPDATE ON $table
                WHEN NEW.uuid IS NULL
                BEGIN
                  UPDATE $table SET uuid = COALESCE(OLD.uuid, $NEW_UUID) WHERE id = NEW.id;
                END
                """.trimIndent(),
            )
            // This fires on any UPDATE of the row, including one that only changes the uuid.
            db.execSQL(
                """
                CREATE TRIGGER sync_${table}_au_log
                AFTER UPDATE ON $table
                WHEN $NOT_APPLYING
                BEGIN
                  $enqueue
                END
                """.trimIndent(),
            )
            // A row that never got a uuid leaves no tombstone. The delete-then-insert keeps one
            // tombstone per (type, uuid), which the primary key would otherwise reject.
            db.execSQL(
                """
                CREATE TRIGGER sync_${table}_ad_log
                AFTER DELETE ON $table
                WHEN $NOT_APPLYING AND OLD.uuid IS NOT NULL
                BEGIN
                  DELETE FROM $TOMBSTONES WHERE type = '$type' AND uuid = OLD.uuid;
                  INSERT INTO $TOMBSTONES (type, uuid) VALUES ('$type', OLD.uuid);
                  DELETE FROM $OUTBOX WHERE type = '$type' AND localId = OLD.id;
                END
                """.trimIndent(),
            )
        }

        // При удалении папки отвязываем от неё объекты.
        db.execSQL("DROP TRIGGER IF EXISTS folders_ad_unlink")
        // This has no applying check. The UPDATE on objects fires the objects AFTER UPDATE
        // triggers, so while not applying, the unlinked objects are queued.
        db.execSQL(
            """
            CREATE TRIGGER folders_ad_unlink
            AFTER DELETE ON folders
            BEGIN
              UPDATE objects SET folderId = NULL WHERE folderId = OLD.id;
            END
            """.trimIndent(),
        )
    }

    /** Проставляет uuid строкам без него и ставит все существующие строки
     *  в outbox (seq = id); уже стоящие в очереди не трогает. */
    fun enqueueExisting(db: SupportSQLiteDatabase) {
        // seq is taken from id, so within one table older rows are sent first. Rows that are
        // already queued keep their existing seq.
        for (t in tables) {
            val (table, type) = t.table to t.type
            db.execSQL("UPDATE $table SET uuid = $NEW_UUID WHERE uuid IS NULL")
            db.execSQL("INSERT OR IGNORE INTO $OUTBOX (type, localId, seq) SELECT '$type', id, id FROM $table")
        }
    }
}
