package peace.org.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.DbUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The infrared-code library the app ships. On first use the SQL text in assets/ircode/ircode.sql
 * (CREATE TABLE and INSERT statements, each ending with ";" at a line end) is loaded into the app's
 * database file ircode.db, which is then opened through DbUtils.
 */
public class RcDb {
	private static final String DB_NAME = "ircode.db";
	private static final String ASSET = "ircode/ircode.sql";

	private static Context openedFor;
	private static DbUtils dbUtils;

	/** The library of the given context's application, opened once per application. */
	public static synchronized DbUtils get(Context context) throws IOException {
		Context app = context.getApplicationContext();
		if (dbUtils == null || openedFor != app) {
			File file = app.getDatabasePath(DB_NAME);
			if (!file.exists()) {
				load(app, file);
			}
			dbUtils = DbUtils.create(app, DB_NAME);
			openedFor = app;
		}
		return dbUtils;
	}

	/** Builds the database in a temporary file and renames it, so a failed load leaves no file. */
	private static void load(Context context, File file) throws IOException {
		String script;
		InputStream in = context.getAssets().open(ASSET);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			script = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		tmp.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
		try {
			db.beginTransaction();
			for (String statement : script.split(";\\s*\\n")) {
				if (statement.trim().replaceAll("(?m)^--.*$", "").trim().length() > 0) {
					db.execSQL(statement);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot create " + file);
		}
	}
}
