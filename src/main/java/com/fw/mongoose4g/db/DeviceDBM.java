/*
 * Reads and writes rows of the device table through one writable database that the constructor
 * opens and that stays open until closeDB, after which the other methods cannot use it. Update,
 * delete and existence checks match rows by imei, while add inserts a whole list in one
 * transaction.
 */
package com.fw.mongoose4g.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fw.mongoose4g.model.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceDBM {
    private SQLiteDatabase db;
    private DBHelper helper;

    public DeviceDBM(Context context) {
        helper = new DBHelper(context);
        db = helper.getWritableDatabase();
    }

    public void add(List<Device> devices) {
        // All rows commit together: if any insert throws, endTransaction runs without
        // setTransactionSuccessful and none are kept.
        db.beginTransaction();
        try {
            for (Device s : devices) {
                // null lets SQLite assign _id; the other values must follow the column order name,
                // imei, mobile, devicetype.
                db.execSQL("INSERT INTO device VALUES(null, ?, ?, ?, ?)",
                        new Object[]{s.name, s.imei, s.mobile, s.devicetype});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    public void update(Device device) {
        ContentValues cv = new ContentValues();
        cv.put("name", device.name);
        cv.put("mobile", device.mobile);
        cv.put("devicetype", device.devicetype);
        // Changes every row with this imei, and none if nothing matches; imei itself is not
        // rewritten.
        db.update("device", cv, "imei = ?", new String[]{device.imei});
    }

    public void delete(Device device) {

        Log.i("DBDel", device.imei);
        db.delete("device", "imei = ?", new String[]{device.imei});
    }


    public boolean exists(String imei) {
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT * FROM device where imei= ?", new String[]{imei});
        // One matching row is enough; the cursor is closed before returning.
        if (cursor.moveToNext()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    public List<Device> query() {
        ArrayList<Device> devices = new ArrayList<Device>();
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            Device device = new Device();
            device._id = c.getInt(c.getColumnIndex("_id"));
            device.name = c.getString(c.getColumnIndex("name"));
            device.devicetype = c.getInt(c.getColumnIndex("devicetype"));
            device.mobile = c.getString(c.getColumnIndex("mobile"));
            device.imei = c.getString(c.getColumnIndex("imei"));
            devices.add(device);
        }
        c.close();
        return devices;
    }

    public Cursor queryTheCursor() {
        return db.rawQuery("SELECT * FROM device", null);
    }


    public void closeDB() {
        db.close();
    }
}
