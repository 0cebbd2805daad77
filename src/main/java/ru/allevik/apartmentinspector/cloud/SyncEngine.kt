/*
 * Synchronises the local database with a remote service through CloudApi in three phases run in a
 * fixed order: local changes queued in sync_outbox and sync_tombstones are pushed in batches,
 * remote changes are pulled page by page from a stored cursor and applied, then photos referenced
 * by rows but absent on disk are downloaded. Rows are matched across the wire by their uuid
 * column, while local references hold integer ids, so serialize and apply translate between the
 * two with uuidOf and idOf. Photo files are content-addressed: a file is named by the SHA-256 hex
 * of its bytes plus ".jpg" under photosDir, and only that hash travels in the "file" field. Writes
 * of pulled changes run inside applying, which raises an 'applying' flag in sync_state for the
 * length of one transaction.
 */
package ru.allevik.apartmentinspector.cloud

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.json.JSONObject
import ru.allevik.apartmentinspector.data.AppDatabase
import ru.allevik.apartmentinspector.data.SyncColumn
import ru.allevik.apartmentinspector.data.SyncSchema
import ru.allevik.apartmentinspector.data.SyncTable

/**
 * Handles the outbox and pull sync algorithm.
 */
class SyncEngine(
    private val database: AppDatabase,
    private val api: CloudApi,
    private val photosDir: File,
) {
    /**
     * Fetched from the open helper on every access rather than held.
     */
    private val db: SupportSQLiteDatabase
        get() = database.openHelper.writableDatabase

    /** Bidirectional round-trip: push outbox, pull remote changes, download missing photos. */
    fun sync(): SyncReport {
        // Pushing first clears sent outbox entries, so apply no longer skips those rows when
        // remote changes for them arrive.
        val pushed = push()
        val pulled = pull()
        // Runs last so rows inserted by the pull are covered.
        val photos = downloadMissingFiles()
        return SyncReport(pushed, pulled, photos)
    }

    /** Total local changes waiting to be uploaded: pending write journal entries plus deletions. */
    fun pendingCount(): Int = db.query(
        "SELECT (SELECT COUNT(*) FROM sync_outbox) + (SELECT COUNT(*) FROM sync_tombstones)",
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // Push

    private fun push(): Int {
        // Returns the number of upserts and deletions actually sent.
        var total = 0
        // Maps each type to its position in SyncSchema.tables, e.g. types listed first and second
        // get 0 and 1, so all entries of the first sort before the second and then by seq within a
        // type.
        val rank = SyncSchema.tables.withIndex().associate { it.value.type to it.index }

        // Drain write journal.
        val entries = db.query("SELECT type, localId, seq FROM sync_outbox").use { c ->
            buildList {
                while (c.moveToNext()) {
                    // Entries of an unknown type are skipped and, since only collected entries are
                    // deleted, stay in the outbox.
                    val table = SyncSchema.byType[c.getString(0)] ?: continue
                    add(Pending(table, c.getLong(1), c.getLong(2)))
                }
            }
        }.sortedWith(compareBy({ rank.getValue(it.table.type) }, { it.seq }))

        // File-carrying tables are pushed after the plain ones.
        val (withFile, plain) = entries.partition { it.table.fileColumn != null }
        // Plain chunks all precede file chunks, so 650 plain and 10 file entries give batches of
        // 300, 300, 50, then 10; no batch mixes the two groups.
        for (batch in (plain.chunked(BATCH) + withFile.chunked(BATCH))) {
            val changes = ArrayList<JSONObject>(batch.size)
            val done = ArrayList<Pending>(batch.size)
            for (item in batch) {
                // Serializing may upload a photo as a side effect.
                val change = serialize(item.table, item.localId)
                if (change == null) {
                    // Row can't be serialized (gone or incomplete): drop the entry from the journal.
                    db.execSQL(
                        "DELETE FROM sync_outbox WHERE type = ? AND localId = ? AND seq = ?",
                        arrayOf(item.table.type, item.localId, item.seq),
                    )
                    // Dropped entries are deleted outside any transaction and are never retried.
                    continue
                }
                changes += change
                done += item
            }
            if (changes.isEmpty()) continue
            // If this throws, the exception leaves sync and the deletes below never run, so the
            // batch is sent again next time.
            api.push(changes)
            // Sent entries leave the journal in one transaction.
            database.runInTransaction {
                for (item in done) {
                    // Matching on seq removes only the entries that were sent; any other entry for
                    // the same row remains.
                    db.execSQL(
                        "DELETE FROM sync_outbox WHERE type = ? AND localId = ? AND seq = ?",
                        arrayOf(item.table.type, item.localId, item.seq),
                    )
                }
            }
            total += changes.size
        }

        // Deleted rows no longer exist locally, so only type and uuid are available to send.
        val tombs = db.query("SELECT type, uuid FROM sync_tombstones").use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) }
        }
        for (batch in tombs.chunked(BATCH)) {
            api.push(
                batch.map {
                    // The "deleted" flag is what pull uses to separate deletions from upserts.
                    JSONObject().put("type", it.first).put("uuid", it.second).put("deleted", true)
                },
            )
            database.runInTransaction {
                for ((type, uuid) in batch) {
                    db.execSQL(
                        "DELETE FROM sync_tombstones WHERE type = ? AND uuid = ?",
                        arrayOf(type, uuid),
                    )
                }
            }
            total += batch.size
        }
        return total
    }

    /**
     * Returns null when the row is gone, has no text uuid, its photo can't be prepared, or its
     * parent can't be resolved.
     */
    private fun serialize(table: SyncTable, id: Long): JSONObject? {
        val row = db.query("SELECT * FROM ${table.table} WHERE id = ?", arrayOf<Any>(id)).use {
            // The non-local return still closes the cursor because use is inline.
            if (!it.moveToFirst()) return null
            readRow(it)
        }
        val uuid = row["uuid"] as? String ?: return null
        val data = JSONObject()
        for (column in table.columns) {
            // Absent values become JSON null, so every declared column key is always present.
            data.put(column.name, row[column.name] ?: JSONObject.NULL)
        }
        for (ref in table.refs) {
            // References are sent as the target's uuid; a dangling id yields null for that key
            // without dropping the change.
            val targetId = row[ref.column] as? Long
            val targetUuid = targetId?.let { uuidOf(ref.type, it) }
            data.put(ref.key, targetUuid ?: JSONObject.NULL)
        }
        // Runs before the change object is built, so a row whose photo can't be prepared is not
        // sent at all.
        table.fileColumn?.let { fileColumn ->
            // The blob is uploaded before the metadata that refers to its hash is sent.
            val objectUuid = objectUuidOf(table, id) ?: return null
            val path = row[fileColumn] as? String ?: return null
            val sha = prepareFile(objectUuid, path) ?: return null
            data.put("file", sha)
        }
        val change = JSONObject().put("type", table.type).put("uuid", uuid).put("data", data)
        table.parent?.let { parentRef ->
            val parentId = row[parentRef.column] as? Long ?: return null
            // Unlike refs, an unresolvable parent drops the whole change.
            change.put("parent", uuidOf(parentRef.type, parentId) ?: return null)
        }
        return change
    }

    /**
     * Moves the local photo to its content-addressed name under the photos directory
     * and uploads it unless the server already has it.
     */
    private fun prepareFile(objectUuid: String, path: String): String? {
        // Returns the hash or null; a missing "<64 hex>.jpg" directly in photosDir returns that
        // name, any other missing path returns null.
        val file = File(path)
        // A missing file under its content name (e.g. a failed download) is already on the server,
        // so the row is still sent with the hash its name carries.
        if (!file.isFile) return file.name.removeSuffix(".jpg")
            .takeIf { SHA_RE.matches(it) && file.parentFile?.absolutePath == photosDir.absolutePath }
        val sha = sha256(file)
        val target = File(photosDir, "$sha.jpg")
        // Already content-named in photosDir means nothing to move.
        if (file.absolutePath != target.absolutePath) {
            // An existing target has the same hash and so the same bytes, so copying is skipped.
            if (!target.exists()) file.copyTo(target)
            // Every file column in every table holding the old path is repointed to the hashed
            // name.
            applying {
                for (table in SyncSchema.tables) {
                    val column = table.fileColumn ?: continue
                    db.execSQL(
                        "UPDATE ${table.table} SET $column = ? WHERE $column = ?",
                        arrayOf(target.absolutePath, path),
                    )
                }
            }
            // Only files inside the photos directory are removed; files elsewhere stay.
            if (file.parentFile?.absolutePath == photosDir.absolutePath) file.delete()
        }
        // Uses target because the original may just have been deleted.
        if (!api.fileExists(objectUuid, sha)) api.uploadFile(objectUuid, sha, target)
        return sha
    }

    /** UUID of the "object" row a row of [table] belongs to, following parent references. */
    private fun objectUuidOf(table: SyncTable, id: Long): String? {
        // Walks parent links up to the "object" table, e.g. child → its parent → object, reading
        // one parent id per step; a table without a parent or a NULL parent id yields null.
        var current = table
        var currentId = id
        while (current.type != "object") {
            val parent = current.parent ?: return null
            val parentId = db.query(
                "SELECT ${parent.column} FROM ${current.table} WHERE id = ?",
                arrayOf<Any>(currentId),
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null } ?: return null
            current = SyncSchema.byType.getValue(parent.type)
            currentId = parentId
        }
        return uuidOf("object", currentId)
    }

    // Pull

    private fun pull(): Int {
        var cursor = readCursor()
        val changes = mutableListOf<JSONObject>()
        // All pages are collected before anything is written, so a failing page leaves the stored
        // cursor and data unchanged.
        do {
            val page = api.pull(cursor)
            changes += page.changes
            cursor = page.next
        } while (page.more)
        // With no changes the stored cursor is not rewritten.
        if (changes.isEmpty()) return 0

        val rank = SyncSchema.tables.withIndex().associate { it.value.type to it.index }
        // Unknown types are ignored here but still counted in the returned size.
        val known = changes.filter { it.optString("type") in SyncSchema.byType }
        val (tombs, upserts) = known.partition { it.optBoolean("deleted") }
        applying {
            // Deletions run before upserts; a uuid absent locally deletes nothing.
            for (change in tombs) {
                val table = SyncSchema.byType.getValue(change.getString("type"))
                db.execSQL(
                    "DELETE FROM ${table.table} WHERE uuid = ?",
                    arrayOf<Any>(change.getString("uuid")),
                )
            }
            // Ranking applies earlier tables first so later rows can resolve parent uuids via
            // idOf; a missing seq sorts as 0.
            for (change in upserts.sortedWith(compareBy({ rank.getValue(it.getString("type")) }, { it.optLong("seq") }))) {
                apply(SyncSchema.byType.getValue(change.getString("type")), change)
            }
            // Saved in the same transaction as the changes, so both persist or neither does.
            db.execSQL(
                "INSERT OR REPLACE INTO sync_state (key, value) VALUES ('cursor', ?)",
                arrayOf<Any>(cursor.toString()),
            )
        }
        return changes.size
    }

    private fun apply(table: SyncTable, change: JSONObject) {
        val uuid = change.getString("uuid")
        // Changes without a data object are ignored.
        val data = change.optJSONObject("data") ?: return
        val localId = idOf(table.type, uuid)
        // Local pending changes always supersede remote ones.
        if (localId != null && inOutbox(table.type, localId)) return

        // Per column: a present value is written; an absent or null one gets a default if NOT
        // NULL, otherwise NULL.
        val values = ContentValues()
        val notNull = requiredColumns(table.table)
        for (column in table.columns) {
            if (data.has(column.name) && !data.isNull(column.name)) {
                when (column.kind) {
                    SyncColumn.Kind.TEXT -> values.put(column.name, data.getString(column.name))
                    SyncColumn.Kind.INTEGER -> values.put(column.name, data.getLong(column.name))
                    SyncColumn.Kind.REAL -> values.put(column.name, data.getDouble(column.name))
                }
            } else if (column.name in notNull) {
                // NOT NULL columns get a default on insert; existing rows keep their value.
                if (localId == null) when (column.kind) {
                    // For example, a new row lacking a NOT NULL INTEGER gets 0; an existing row
                    // leaves that column out, so update keeps it.
                    SyncColumn.Kind.TEXT -> values.put(column.name, "")
                    SyncColumn.Kind.INTEGER -> values.put(column.name, 0L)
                    SyncColumn.Kind.REAL -> values.put(column.name, 0.0)
                }
            } else {
                // Nullable columns missing from data are cleared even on update.
                values.putNull(column.name)
            }
        }
        for (ref in table.refs) {
            // Absent, null, blank or locally unknown uuids all store NULL.
            val targetId = data.optString(ref.key).takeUnless { data.isNull(ref.key) || it.isBlank() }
                ?.let { idOf(ref.type, it) }
            if (targetId == null) values.putNull(ref.column) else values.put(ref.column, targetId)
        }
        table.parent?.let { parentRef ->
            val parentUuid = change.optString("parent").takeIf { it.isNotBlank() } ?: return
            // An unresolvable parent skips the row entirely; the return leaves apply.
            val parentId = idOf(parentRef.type, parentUuid) ?: return
            values.put(parentRef.column, parentId)
        }
        table.fileColumn?.let {
            // A missing or malformed hash also skips the row; the path may not exist yet and is
            // fetched by downloadMissingFiles.
            val sha = data.optString("file").takeIf(SHA_RE::matches) ?: return
            values.put(it, File(photosDir, "$sha.jpg").absolutePath)
        }
        if (localId != null) {
            // A constraint violation throws, and the enclosing transaction rolls back every pulled
            // change and the cursor.
            db.update(table.table, SQLiteDatabase.CONFLICT_ABORT, values, "id = ?", arrayOf<Any>(localId))
        } else {
            // uuid is only written on insert; updates locate the row by id.
            values.put("uuid", uuid)
            db.insert(table.table, SQLiteDatabase.CONFLICT_ABORT, values)
        }
    }

    // Photos

    /** Downloads photos referenced by local rows but missing from the photos directory. */
    private fun downloadMissingFiles(): Int {
        var downloaded = 0
        // Each hash is tried at most once per run even if several rows share it.
        val attempted = HashSet<String>()
        for (table in SyncSchema.tables) {
            val fileColumn = table.fileColumn ?: continue
            val rows = db.query("SELECT id, $fileColumn FROM ${table.table}").use { c ->
                buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) }
            }
            for ((id, path) in rows) {
                if (path == null) continue
                if (File(path).exists()) continue
                // Only content-named paths directly in photosDir are fetched.
                if (File(path).parentFile?.absolutePath != photosDir.absolutePath) continue
                val sha = File(path).name.removeSuffix(".jpg")
                if (!SHA_RE.matches(sha) || !attempted.add(sha)) continue
                val objectUuid = objectUuidOf(table, id) ?: continue
                // Other failures are swallowed, leaving the file missing for the next run.
                runCatching { api.downloadFile(objectUuid, sha, File(path)) }
                    .onSuccess { downloaded++ }
                    .onFailure { if (it is CloudAuthException) throw it } // auth failures abort the sync.
            }
        }
        return downloaded
    }

    // Internals

    private fun applying(block: () -> Unit) {
        // Both flag updates are inside the transaction; they change nothing if the 'applying' row
        // is absent.
        database.runInTransaction {
            db.execSQL("UPDATE sync_state SET value = '1' WHERE key = 'applying'")
            try {
                block()
            } finally {
                db.execSQL("UPDATE sync_state SET value = '0' WHERE key = 'applying'")
            }
        }
    }

    /**
     * Stored as text; a missing row, NULL or unparsable value reads as 0.
     */
    private fun readCursor(): Long = db.query("SELECT value FROM sync_state WHERE key = 'cursor'")
        .use { if (it.moveToFirst()) it.getString(0)?.toLongOrNull() ?: 0L else 0L }

    private fun uuidOf(type: String, id: Long): String? {
        // getValue throws for a type absent from SyncSchema.
        val table = SyncSchema.byType.getValue(type).table
        return db.query("SELECT uuid FROM $table WHERE id = ?", arrayOf<Any>(id))
            .use { if (it.moveToFirst()) it.getString(0) else null }
    }

    private fun idOf(type: String, uuid: String): Long? {
        val table = SyncSchema.byType.getValue(type).table
        return db.query("SELECT id FROM $table WHERE uuid = ?", arrayOf<Any>(uuid))
            .use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /** Names of columns declared NOT NULL, cached per table. */
    private fun requiredColumns(table: String): Set<String> = columnsCache.getOrPut(table) {
        db.query("PRAGMA table_info($table)").use { c ->
            val nameIndex = c.getColumnIndexOrThrow("name")
            val notNullIndex = c.getColumnIndexOrThrow("notnull")
            buildSet { while (c.moveToNext()) if (c.getInt(notNullIndex) != 0) add(c.getString(nameIndex)) }
        }
    }

    /**
     * Initialised at construction, before any method can use it.
     */
    private val columnsCache = HashMap<String, Set<String>>()

    /**
     * Matches any outbox entry for the row, regardless of seq.
     */
    private fun inOutbox(type: String, id: Long): Boolean = db.query(
        "SELECT 1 FROM sync_outbox WHERE type = ? AND localId = ?",
        arrayOf<Any>(type, id),
    ).use { it.moveToFirst() }

    /**
     * Integers come back as Long and floats as Double; other non-null types are read with
     * getString.
     */
    private fun readRow(c: Cursor): Map<String, Any?> = buildMap {
        for (i in 0 until c.columnCount) {
            put(
                c.getColumnName(i),
                when (c.getType(i)) {
                    Cursor.FIELD_TYPE_NULL -> null
                    Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                    Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                    else -> c.getString(i)
                },
            )
        }
    }

    /**
     * One outbox entry; seq orders entries within a table and identifies the exact entry to
     * delete.
     */
    private data class Pending(val table: SyncTable, val localId: Long, val seq: Long)

    companion object {
        /**
         * Maximum changes per push request.
         */
        private const val BATCH = 300
        /**
         * Used with matches, so the whole string must be 64 lowercase hex digits.
         */
        private val SHA_RE = Regex("[0-9a-f]{64}")

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Streams 64 KiB at a time so large photos are never loaded whole.
            FileInputStream(file).use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte give 64 characters, matching SHA_RE.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
