/*
 * Serves two SQLite tables, push_notifications and conversation_syncer, through the
 * ContentProvider API. onCreate only builds the SQLiteOpenHelper; the database opens on first use
 * and creates both tables when the file is new. Each query or write takes its table from the URI's
 * last path segment and passes selection, arguments and values straight to SQLiteDatabase.
 */
package com.zoho.livechat.android.provider

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/** The SQLite tables of ProviderContract; a URI's path names its table. */
class ChatDataProvider : ContentProvider() {
    private lateinit var helper: SQLiteOpenHelper

    override fun onCreate(): Boolean {
        helper = object : SQLiteOpenHelper(context, "livechat.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE push_notifications (_id INTEGER PRIMARY KEY, chid TEXT, sender TEXT, dname TEXT, source TEXT, msg TEXT, time INTEGER)")
                db.execSQL("CREATE TABLE conversation_syncer (_id INTEGER PRIMARY KEY, chid TEXT, convid TEXT, visitorid TEXT, status INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        return true
    }

    /**
     * Any other last segment fails require with IllegalArgumentException; a URI with no path
     * segment fails on the !! instead.
     */
    private fun table(uri: Uri) = uri.lastPathSegment!!.also { require(it == "push_notifications" || it == "conversation_syncer") }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        helper.readableDatabase.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, helper.writableDatabase.insert(table(uri), null, values))

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        helper.writableDatabase.delete(table(uri), selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        helper.writableDatabase.update(table(uri), values, selection, selectionArgs)

    /**
     * No MIME type is given for any URI.
     */
    override fun getType(uri: Uri): String? = null
}
