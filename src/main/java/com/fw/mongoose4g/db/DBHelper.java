/*
 * Opens the local SQLite file sms.db at schema version 1 and, when it is first created, makes a
 * device table and a send table, each with an autoincrement _id and an imei column.
 */
package com.fw.mongoose4g.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sms.db";
    private static final int DATABASE_VERSION = 1;


    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS device(_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, imei VARCHAR, mobile VARCHAR, devicetype int);");
        db.execSQL("CREATE TABLE IF NOT EXISTS send(_id INTEGER PRIMARY KEY AUTOINCREMENT, imei VARCHAR, time VARCHAR, sendtype INTEGER, command VARCHAR, description VARCHAR);");
    }

    /**
     * Empty, so raising DATABASE_VERSION keeps existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
