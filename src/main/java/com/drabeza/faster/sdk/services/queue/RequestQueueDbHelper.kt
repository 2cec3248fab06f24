/*
 * Opens the database that holds the single `request_queue` table. Any change of version, up or
 * down, drops the table and recreates it empty, discarding queued rows. `deleteDatabase` closes
 * the helper and removes the file, so the next request for a database creates it again through
 * `onCreate`.
 */
package com.drabeza.faster.sdk.services.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File

private const val SQL_DELETE_ENTRIES =
    "DROP TABLE IF EXISTS request_queue"

internal class RequestQueueDbHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
    private val databaseFile: File =
        context.getDatabasePath(DATABASE_NAME)

    fun deleteDatabase() {
        // Closing first releases the open connection; the helper reopens the database on its next
        // use.
        close()
        databaseFile.delete()
    }

    companion object {
        /**
         * The priority is stored both as a name, used to rebuild the enum, and as a numeric level,
         * which all the ordering queries use. `created_at` holds epoch milliseconds.
         */
        private val SQL_CREATE_ENTRIES =
            """CREATE TABLE request_queue (
                |_id INTEGER PRIMARY KEY,
                |http_method TEXT,
                |path TEXT,
                |body TEXT,
                |priority TEXT,
                |priority_level INTEGER,
                |created_at INTEGER)""".trimMargin()

        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "FasterRequestQueue.db"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }
}
