/*
 * Creates the province, city and area database. On first creation it creates the table and fills
 * it from a CSV asset, one row per line. onUpgrade does nothing, so a version change keeps the
 * existing table and data.
 */
package com.brivorix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivorix.utils.Constant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 省市区数据库。建库时建表province_city_area，并从assets/province_city_area.csv
 * （每行：areaName,areaCode,parentAreaCode,areaLevel；1省 2市 3区县）读入数据
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {
	private Context mContext;

	public MySQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The column order follows the CSV fields; SQLite assigns _id.
		db.execSQL("create table " + Constant.DB_PROVINCE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, areaName TEXT, areaCode TEXT, parentAreaCode TEXT, areaLevel INTEGER)");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					mContext.getAssets().open("province_city_area.csv"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// A plain split on commas, so a name cannot contain a comma. For example, the line
				// "A,1,0,1" gives four fields with level 1.
				String[] f = line.split(",");
				ContentValues values = new ContentValues();
				values.put("areaName", f[0]);
				values.put("areaCode", f[1]);
				values.put("parentAreaCode", f[2]);
				values.put("areaLevel", Integer.parseInt(f[3]));
				// SQLiteOpenHelper runs onCreate inside a transaction, so these single inserts are
				// committed together.
				db.insert(Constant.DB_PROVINCE_NAME, null, values);
			}
			reader.close();
		} catch (IOException e) {
			// An I/O failure is only logged; the table stays, holding whatever rows were inserted
			// before it.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
