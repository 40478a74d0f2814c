/*
 * Stores JSON records in SQLite, keyed by scope, kind and id, and keeps per-scope key/value
 * metadata. For kind "equipment" it also keeps a search table with the identifier columns plus a
 * space-joined blob. Every multi-row write runs through one transaction helper, so replacing a
 * kind and rebuilding its index either fully succeeds or is rolled back. Search first resolves
 * matching ids from the index and then loads the full records from cache_items through get.
 */
package ru.jalrevia.warehouse

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Local SQLite cache of JSON records, per-scope metadata and an equipment search index.
 */
class CacheDatabase(context: Context) :
    SQLiteOpenHelper(context, "warehouse-cache.db", null, 2) {
    /**
     * The composite primary keys let the CONFLICT_REPLACE inserts below overwrite an existing row
     * instead of adding a duplicate.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE cache_items(scope TEXT NOT NULL, kind TEXT NOT NULL, " +
                "id TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY(scope,kind,id))",
        )
        db.execSQL(
            "CREATE TABLE metadata(scope TEXT NOT NULL, key TEXT NOT NULL, " +
                "value TEXT NOT NULL, PRIMARY KEY(scope,key))",
        )
        db.execSQL(
            "CREATE TABLE equipment_search(scope TEXT NOT NULL, id TEXT NOT NULL, " +
                "serial TEXT, inventory TEXT, qr TEXT, model_id TEXT, location_id TEXT, " +
                "search_blob TEXT NOT NULL, PRIMARY KEY(scope,id))",
        )
        db.execSQL("CREATE INDEX equipment_search_identifiers ON equipment_search(scope,serial,inventory)")
        db.execSQL("CREATE INDEX equipment_search_model_location ON equipment_search(scope,model_id,location_id)")
    }

    /**
     * All three tables are dropped whatever the versions are, so any schema upgrade discards
     * cached records and metadata.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS equipment_search")
        db.execSQL("DROP TABLE IF EXISTS cache_items")
        db.execSQL("DROP TABLE IF EXISTS metadata")
        onCreate(db)
    }

    /**
     * Deletes every record of this kind in the scope before inserting the new list. For equipment,
     * the whole scope index is also cleared and rebuilt. An item without "id" throws, which rolls
     * back the delete as well.
     */
    fun replace(scope: String, kind: String, values: List<JSONObject>) = transaction { db ->
        db.delete("cache_items", "scope=? AND kind=?", arrayOf(scope, kind))
        values.forEach { put(db, scope, kind, it) }
        if (kind == "equipment") {
            db.delete("equipment_search", "scope=?", arrayOf(scope))
            values.forEach { putEquipmentIndex(db, scope, it) }
        }
    }

    /**
     * Upserts a single record, and for equipment its index row too, without touching other
     * records.
     */
    fun put(scope: String, kind: String, json: JSONObject) = transaction { db ->
        put(db, scope, kind, json)
        if (kind == "equipment") putEquipmentIndex(db, scope, json)
    }

    /**
     * Returns null when no row matches, and otherwise re-parses the stored JSON text.
     */
    fun get(scope: String, kind: String, id: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT json FROM cache_items WHERE scope=? AND kind=? AND id=?",
        arrayOf(scope, kind, id),
    ).use {
        if (it.moveToFirst()) JSONObject(it.getString(0)) else null
    }

    /**
     * Rows come back in text order of id, so "10" sorts before "9".
     */
    fun all(scope: String, kind: String): List<JSONObject> = readableDatabase.rawQuery(
        "SELECT json FROM cache_items WHERE scope=? AND kind=? ORDER BY id",
        arrayOf(scope, kind),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }

    // Exact identifier match first, then substring match over the search blob, then fuzzy scoring.
    fun searchEquipment(scope: String, query: String, limit: Int = 50): List<JSONObject> {
        val needle = query.trim().lowercase()
        val exact = readableDatabase.rawQuery(
            "SELECT id FROM equipment_search WHERE scope=? AND " +
                "(lower(serial)=? OR lower(inventory)=? OR lower(id)=? OR lower(qr)=?) LIMIT ?",
            arrayOf(scope, needle, needle, needle, needle, limit.toString()),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        // Only these build channels get variant expansion and the fuzzy stage. All other channels
        // search for the literal needle alone.
        val typoAligned = BuildConfig.BUILD_CHANNEL in setOf("stable", "warehouse-beta")
        val variants = if (typoAligned) SearchMatcher.variants(needle) else listOf(needle)
        // Exact identifier hits take priority over everything else. An empty variant list returns
        // nothing, which also avoids building an empty OR group.
        val ids = if (exact.isNotEmpty()) {
            exact
        } else if (variants.isEmpty()) {
            emptyList<String>()
        } else {
            // Each variant gets its own LIKE placeholder wrapped in % for substring matching. For
            // example, variants ["ab12"] bind the arguments [scope, "%ab12%", "50"].
            readableDatabase.rawQuery(
                "SELECT id FROM equipment_search WHERE scope=? AND (" +
                    variants.joinToString(" OR ") { "lower(search_blob) LIKE ?" } +
                    ") ORDER BY serial,inventory LIMIT ?",
                arrayOf(scope) + variants.map { "%${it.lowercase()}%" } + arrayOf(limit.toString()),
            ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        }
        // The fuzzy stage runs only when nothing has matched, the needle has at least 4 characters
        // and the channel allows it. For example, "ab1" skips it. The stage scans every index row
        // in the scope, keeps scores of at least 0.30, and returns the highest-scoring ones up to
        // limit.
        val fuzzy =
            if (
                ids.isEmpty() &&
                variants.isNotEmpty() &&
                needle.length >= 4 &&
                typoAligned
            ) {
                readableDatabase.rawQuery(
                    "SELECT id,search_blob FROM equipment_search WHERE scope=?",
                    arrayOf(scope),
                ).use { c ->
                    buildList {
                        while (c.moveToNext()) {
                            SearchMatcher.score(needle, c.getString(1)).takeIf { score -> score >= 0.30 }?.let { add(c.getString(0) to it) }
                        }
                    }
                        .sortedByDescending { it.second }
                        .take(limit)
                        .map { it.first }
                }
            } else {
                ids
            }
        // Ids whose record is missing from cache_items are dropped.
        return fuzzy.mapNotNull { get(scope, "equipment", it) }
    }

    /**
     * Upserts one value per (scope, key) and returns the row id from insertWithOnConflict.
     */
    fun setMeta(scope: String, key: String, value: String): Long = writableDatabase.insertWithOnConflict(
        "metadata",
        null,
        ContentValues().apply {
            put("scope", scope)
            put("key", key)
            put("value", value)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )

    fun meta(scope: String, key: String): String? = readableDatabase.rawQuery(
        "SELECT value FROM metadata WHERE scope=? AND key=?",
        arrayOf(scope, key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * getString("id") throws if the key is absent. The whole object is stored as its JSON text.
     */
    private fun put(db: SQLiteDatabase, scope: String, kind: String, json: JSONObject) = db.insertWithOnConflict(
        "cache_items",
        null,
        ContentValues().apply {
            put("scope", scope)
            put("kind", kind)
            put("id", json.getString("id"))
            put("json", json.toString())
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )

    private fun putEquipmentIndex(db: SQLiteDatabase, scope: String, json: JSONObject) {
        // Missing fields become empty strings, so one substring can span two fields. For example,
        // serial "A12" and inventory "34" give a blob containing "A12 34".
        val blob = listOf(
            json.optString("id"), json.optString("serial_number"), json.optString("inventory_number"),
            json.optString("qr_payload"), json.optString("model_id"), json.optString("location_id"),
        ).joinToString(" ")
        db.insertWithOnConflict(
            "equipment_search",
            null,
            ContentValues().apply {
                put("scope", scope)
                put("id", json.getString("id"))
                put("serial", json.optString("serial_number"))
                put("inventory", json.optString("inventory_number"))
                put("qr", json.optString("qr_payload"))
                put("model_id", json.optString("model_id"))
                put("location_id", json.optString("location_id"))
                put("search_blob", blob)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * setTransactionSuccessful is reached only if block returns normally. An exception skips it,
     * so endTransaction rolls everything back and the exception still propagates.
     */
    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
