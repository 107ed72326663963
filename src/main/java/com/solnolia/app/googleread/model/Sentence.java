/*
 * A sentence model plus a static SQLite store. openDatabase creates the table on first use and
 * keeps one writable database in a static field, which save, delete and listAll all use, so it
 * must run before any of them. The id field tells a stored sentence from a new one. Sentences are
 * Serializable so they can travel in dialog arguments and results.
 */
package com.solnolia.app.googleread.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sentence to read aloud. Saved sentences live in one SQLite table; the built-in poems are
 * never stored and keep id -1.
 */
public class Sentence implements Serializable {

    private static SQLiteDatabase database;

    public String text;
    public String language;
    public Date date;
    /**
     * -1 means not yet stored; save replaces it with the row id that insert returns.
     */
    public long id = -1;

    public Sentence(String text, String language) {
        this(text, language, null);
    }

    public Sentence(String text, String language, Date date) {
        this.text = text;
        this.language = language;
        this.date = date;
    }

    /**
     * Called once by the application with its context.
     */
    public static void openDatabase(Context context) {
        // Database version 1 with an empty onUpgrade, so only onCreate ever builds the schema.
        database = new SQLiteOpenHelper(context.getApplicationContext(), "sentences.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sentence (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " text TEXT NOT NULL, language TEXT, date INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /**
     * Inserts a new row the first time, then updates that same row.
     */
    public void save() {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("language", language);
        // A null date is stored as 0, so listAll reads it back as the epoch and sorts it last.
        values.put("date", date == null ? 0 : date.getTime());
        if (id < 0) {
            // insert returns -1 on failure, which leaves the sentence looking new, so the next
            // save tries an insert again.
            id = database.insert("sentence", null, values);
        } else {
            database.update("sentence", values, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void delete() {
        // With id -1 the where clause matches no row, since AUTOINCREMENT ids start at 1.
        database.delete("sentence", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Every saved sentence, newest first.
     */
    public static List<Sentence> listAll() {
        List<Sentence> sentences = new ArrayList<Sentence>();
        Cursor cursor = database.query("sentence", new String[]{"_id", "text", "language", "date"},
                null, null, null, null, "date DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                // Columns are read by their place in the projection: 0 is id, 1 text, 2 language,
                // 3 date.
                Sentence s = new Sentence(cursor.getString(1), cursor.getString(2), new Date(cursor.getLong(3)));
                s.id = cursor.getLong(0);
                sentences.add(s);
            }
        } finally {
            cursor.close();
        }
        return sentences;
    }
}
