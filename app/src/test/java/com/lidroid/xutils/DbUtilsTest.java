package com.lidroid.xutils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.SqlInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The infrared-code DAOs bind ints and strings as text, with "LIMIT ? , ?" (offset, count). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DbUtilsTest {

    @Test
    public void textBindsSelectTheMatchingRowsAndLimit() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ir.db"), null);
        db.execSQL("CREATE TABLE RcBrandRemoteMap (device_type_id INTEGER, brand_id TEXT, remote_id TEXT, rank INTEGER)");
        db.execSQL("INSERT INTO RcBrandRemoteMap VALUES (5, 'b1', 'r1', 1), (5, 'b1', 'r2', 2), (5, 'b1', 'r3', 3), (6, 'b1', 'r4', 1)");
        db.close();

        DbUtils dbUtils = DbUtils.create(app, "ir.db");
        SqlInfo sqlInfo = new SqlInfo();
        sqlInfo.addBindArgs(5, "b1");
        sqlInfo.addBindArgs(1, 1);
        sqlInfo.setSql("SELECT remote_id FROM RcBrandRemoteMap WHERE device_type_id = ? AND brand_id = ? ORDER BY rank LIMIT ? , ?");
        Cursor cursor = dbUtils.execQuery(sqlInfo);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("r2", cursor.getString(0));
        cursor.close();
    }
}
