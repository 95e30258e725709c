/*
 * Stand-in for com.lidroid.xutils.DbUtils (xUtils 2, not served by the registry): opens one SQLite
 * database file and runs the read queries the infrared-code library's DAOs build (execQuery).
 * Like xUtils 2, every bind value is passed to SQLite as its text (toString()).
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.SqlInfo;

import java.io.File;

public class DbUtils {
    private final SQLiteDatabase database;

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** Opens (creating it if needed) the app's database file databases/&lt;dbName&gt;. */
    public static DbUtils create(Context context, String dbName) {
        File file = context.getDatabasePath(dbName);
        file.getParentFile().mkdirs();
        return new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor execQuery(SqlInfo sqlInfo) {
        return database.rawQuery(sqlInfo.getSql(), sqlInfo.getBindArgsAsStrArray());
    }
}
