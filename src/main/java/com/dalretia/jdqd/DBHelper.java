/*
 * SQLite store for accounts in a single table keyed by account, opened through one shared helper.
 * update writes a whole row at once and replaces any row with the same key.
 */
package com.dalretia.jdqd;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The accounts table: one row per JD account, replaced on each update.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Rebuilt whenever a different application context is passed, so it always belongs to the
     * current Application.
     */
    private static DBHelper instance;
    private final Context context;

    private DBHelper(Context context) {
        super(context, "jdqd.db", null, 1);
        this.context = context;
    }

    /** One helper per Application. */
    public static synchronized DBHelper getInstance(Context context) {
        // Compared by identity, because the field always holds an application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DBHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs on the first open of database version 1. The account primary key is what
        // CONFLICT_REPLACE matches on.
        db.execSQL("CREATE TABLE account (account TEXT PRIMARY KEY, nickname TEXT, msg TEXT, cookie TEXT,"
                + " password TEXT, icon TEXT, red TEXT, remark TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void update(String account, String nickname, String msg, String cookie, String password,
                       String icon, String red, String remark) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("nickname", nickname);
        values.put("msg", msg);
        values.put("cookie", cookie);
        values.put("password", password);
        values.put("icon", icon);
        values.put("red", red);
        values.put("remark", remark);
        // CONFLICT_REPLACE deletes the old row and inserts the new one, so every column is
        // overwritten, and a null argument stores null.
        getWritableDatabase().insertWithOnConflict("account", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
