/*
 * Appends command records to the send table and reads them back for one imei, newest first,
 * through a writable database that the constructor opens and that stays open until closeDB.
 */
package com.fw.mongoose4g.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fw.mongoose4g.model.Send;

import java.util.ArrayList;
import java.util.List;

public class SendDBM {
    private SQLiteDatabase db;
    private DBHelper helper;

    public SendDBM(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Each call inserts one row in its own transaction; the null first value lets SQLite assign
     * _id, which query later sorts by.
     */
    public void add(Send send) {
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO send VALUES(null, ?, ?, ?, ? ,?)",
                    new Object[]{send.imei, send.time, send.sendtype, send.command, send.description});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }


    public List<Send> query(String imei) {
        ArrayList<Send> sends = new ArrayList<Send>();
        // Descending _id puts the latest insert first, so rows with _id 1, 2, 3 come back as 3, 2,
        // 1; _id itself is not copied into the Send objects.
        Cursor cursor = db.rawQuery("SELECT * FROM send where imei= ? order by _id desc", new String[]{imei});
        while (cursor.moveToNext()) {
            Send send = new Send();
            send.imei = cursor.getString(cursor.getColumnIndex("imei"));
            send.time = cursor.getString(cursor.getColumnIndex("time"));
            send.sendtype = cursor.getInt(cursor.getColumnIndex("sendtype"));
            send.command = cursor.getString(cursor.getColumnIndex("command"));
            send.description = cursor.getString(cursor.getColumnIndex("description"));
            sends.add(send);
        }
        cursor.close();
        return sends;
    }


    public void closeDB() {
        db.close();
    }
}
