package peace.org.tools;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw queries over the code library. An Object[] of arguments fills one placeholder per element;
 * query1Field also takes a single value for a single placeholder. Every cursor is closed.
 */
public class BatchDb {

	/** Appends column 0 of every row, as text, to out. */
	public static void query1Field(DbUtils db, String sql, Object args, final List<String> out) throws Exception {
		new Query() {
			@Override
			public void op(Cursor c) {
				out.add(c.getString(0));
			}
		}.exec(db, sql, args == null || args.getClass().isArray() ? (Object[]) args : new Object[] { args });
	}

	/** Column 0 of every row as int; an empty array when there is no row. */
	public static int[] queryIntField(DbUtils db, String sql, Object[] args) throws Exception {
		final List<Integer> values = new ArrayList<Integer>();
		new Query() {
			@Override
			public void op(Cursor c) {
				values.add(c.getInt(0));
			}
		}.exec(db, sql, args);
		int[] rtn = new int[values.size()];
		for (int n = 0; n < rtn.length; n++) {
			rtn[n] = values.get(n);
		}
		return rtn;
	}

	/** Runs a query and hands each row to op. */
	public static abstract class Query {

		public abstract void op(Cursor c) throws Exception;

		public void exec(DbUtils db, String sql, Object[] args) throws Exception {
			SqlInfo sqlInfo = new SqlInfo();
			if (args != null) {
				sqlInfo.addBindArgs(args);
			}
			sqlInfo.setSql(sql);
			Cursor c = db.execQuery(sqlInfo);
			try {
				while (c.moveToNext()) {
					op(c);
				}
			} finally {
				IOUtils.closeQuietly(c);
			}
		}
	}
}
