/*
 * Reads a three-level region table, selected by areaLevel 1, 2 and 3, from the "brivorix" database
 * through one shared instance. Each select opens the readable database, keeps the handle in db for
 * closeDB, and returns an open cursor ordered by _id.
 */
package com.brivorix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBProvinceDao {
    private static DBProvinceDao mInstance;
    private Context mContext;
    private MySQLiteOpenHelper mOpenHelper;
    private SQLiteDatabase db;

    private DBProvinceDao(Context mContext) {
        this.mContext = mContext;
        mOpenHelper = new MySQLiteOpenHelper(mContext, "brivorix", null, 1);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore
     * their context argument.
     */
    public synchronized static DBProvinceDao getInstance(Context mContext) {
        if (mInstance == null) {
            mInstance = new DBProvinceDao(mContext);
        }
        return mInstance;
    }

    public Cursor selectProvince() {
        db = mOpenHelper.getReadableDatabase();
        String sql = "select * from province_city_area where areaLevel=1 order by _id asc";
        Cursor province_select = db.rawQuery(sql, null);
        return province_select;
    }

    public Cursor selectCity(String provinceID) {
        db = mOpenHelper.getReadableDatabase();
        // provinceID needs at least three characters or substring throws; "110000" gives prefix
        // "110", matching cities whose parentAreaCode starts with "110".
        String parentCodePrefix = provinceID.substring(0, 3);
        String sql = "select * from province_city_area where areaLevel=2 and parentAreaCode like ? order by _id asc";
        Cursor city_select = db.rawQuery(sql, new String[] { parentCodePrefix + "%" });
        return city_select;
    }

    public Cursor selectArea(String cityID) {
        db = mOpenHelper.getReadableDatabase();
        // Matches on the area's own areaCode, not its parent: cityID "110100" gives the pattern
        // "1101%".
        String areaCodePrefix = cityID.substring(0, 4);
        String sql = "select * from province_city_area where areaLevel=3 and areaCode like ? order by _id asc";
        Cursor area_select = db.rawQuery(sql, new String[] { areaCodePrefix + "%" });
        return area_select;
    }

    /**
     * Closes only the handle from the latest select; before any select, db is null and nothing
     * happens.
     */
    public void closeDB() {
        if (db != null)
            db.close();
    }
}
