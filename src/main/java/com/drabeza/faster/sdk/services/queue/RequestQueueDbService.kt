/*
 * Stores requests as rows of `request_queue`, with the body serialised as a JSON map, and reads
 * them back ordered by priority level and age. Writes go through `prepareForWrite`, which turns a
 * SQLite error or stack overflow into deletion of the whole database and a result of -1. Reads log
 * cursor errors and return 0 or null instead of throwing. A single instance is kept for the
 * process.
 */
package com.drabeza.faster.sdk.services.queue

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.drabeza.faster.sdk.analytics.model.requests.HttpMethod
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.util.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import java.lang.reflect.Type
import java.util.Date

class RequestQueueDbService private constructor(context: Context, moshi: Moshi) {

    companion object {
        private var INSTANCE: RequestQueueDbService? = null

        @Synchronized
        fun getInstance(context: Context, moshi: Moshi): RequestQueueDbService {
            // The first call fixes the Context and Moshi; the arguments of later calls are
            // ignored.
            INSTANCE = INSTANCE ?: RequestQueueDbService(context, moshi)
            return INSTANCE!!
        }
    }

    /**
     * The adapter is untyped, so when a body is read back, JSON numbers come back as Double rather
     * than their original type.
     */
    private val mapAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Map::class.java as Type)
    private val dbHelper = RequestQueueDbHelper(context)
    /**
     * Asked of the helper on each use, so after a failed write deletes the database the next use
     * opens a new, empty one.
     */
    private val db: SQLiteDatabase get() = dbHelper.writableDatabase

    private fun handleSqlWriteError(error: Throwable) {
        Log.error("Write to SQLite failed. The database will be deleted :/", error)
        dbHelper.deleteDatabase()
    }

    /**
     * The result is a Number so that both `insert` (Long) and `delete` (Int) can share this path.
     * On failure the caller sees -1.
     */
    private fun prepareForWrite(
        db: SQLiteDatabase,
        block: (SQLiteDatabase) -> Number
    ): Number {
        return try {
            block(db)
        } catch (e: SQLiteException) {
            handleSqlWriteError(e)
            -1
        } catch (e: StackOverflowError) {
            handleSqlWriteError(e)
            -1
        }
    }

    internal fun queueAdd(request: Request): Long {
        val values = ContentValues().apply {
            put("http_method", request.method.name)
            put("path", request.path)
            put("body", mapAdapter.toJson(request.body))
            put("priority", request.priority.name)
            put("priority_level", request.priority.level)
            put("created_at", request.createdAt.time)
        }
        // `insert` returns the new row id, or -1 on failure.
        return this.prepareForWrite(this.db) {
            it.insert("request_queue", null, values)
        }.toLong()
    }

    internal fun queueSize(): Int {
        val cursor = db.rawQuery("SELECT count(*) FROM request_queue", null)
        return try {
            cursor.use {
                if (cursor.moveToFirst()) {
                    // This `return` leaves `queueSize` directly, and `use` still closes the
                    // cursor. An empty result falls through to 0.
                    return cursor.getLong(0).toInt()
                }
            }
            0
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
            0
        }
    }

    internal fun remove(requestId: Long): Boolean {
        val selection = "_id = ?"
        val selectionArgs = arrayOf(requestId.toString())
        // `delete` returns the number of rows removed, so a missing id or a failed write (-1) both
        // give false.
        return this.prepareForWrite(db) {
            it.delete("request_queue", selection, selectionArgs)
        }.toInt() > 0
    }

    internal fun removeQueueLast() {
        val projection = arrayOf("_id", "priority_level", "created_at")
        // Eviction picks the lowest level and, within it, the newest row. With rows (level 1,
        // t=100), (1, 200) and (3, 50), the row (1, 200) is removed.
        val order = "priority_level ASC, created_at DESC"
        val limit = "1"
        val cursor =
            db.query("request_queue", projection, null, null, null, null, order, limit)
        val id = try {
            cursor.use {
                if (it.moveToFirst()) {
                    it.getLong(it.getColumnIndex("_id"))
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
            null
        }
        // On an empty table or a cursor error nothing is deleted.
        if (id != null) {
            val selectionArgs = arrayOf(id.toString())
            this.prepareForWrite(db) {
                it.delete("request_queue", "_id = ?", selectionArgs)
            }
        }
    }

    internal fun queuePeek(): RequestRow? {
        val projection = arrayOf(
            "_id",
            "http_method",
            "path",
            "body",
            "priority",
            "priority_level",
            "created_at"
        )
        // Peeking is the reverse of eviction: highest level first, then oldest first. With the
        // rows above, (3, 50) is returned and stays in the table.
        val order = "priority_level DESC, created_at ASC"
        val limit = "1"
        val cursor =
            db.query("request_queue", projection, null, null, null, null, order, limit)
        return try {
            cursor.use {
                if (it.moveToFirst()) {
                    // `valueOf` throws on a name it does not know. That exception is caught below
                    // and gives null.
                    RequestRow(
                        id = it.getLong(it.getColumnIndex("_id")),
                        request = Request(
                            method = HttpMethod.valueOf(it.getString(it.getColumnIndex("http_method"))),
                            path = it.getString(it.getColumnIndex("path")),
                            body = mapAdapter.fromJson(it.getString(it.getColumnIndex("body"))),
                            priority = RequestPriority.valueOf(it.getString(it.getColumnIndex("priority"))),
                            createdAt = Date(it.getLong(it.getColumnIndex("created_at")))
                        )
                    )
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            Log.error("Error while trying to use the db cursor", ex)
            null
        }
    }
}
