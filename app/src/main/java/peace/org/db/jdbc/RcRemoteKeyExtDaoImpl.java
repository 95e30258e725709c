/*
 * Maps the RcRemoteKeyExt table, tag and value pairs keyed by remote_key_id, into RcRemoteKeyExt
 * objects. find turns an optional filter, ordering and window into one SQL string with positional
 * arguments. fetchMultiResults drains the returned cursor through populateDto into an array.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcRemoteKeyExtDao;
import peace.org.db.dto.RcRemoteKeyExt;

public class RcRemoteKeyExtDaoImpl implements RcRemoteKeyExtDao {

	/** Query fragment constants. */
	protected final String SQL_SELECT = "SELECT remote_key_id, tag, value FROM " + getTableName();
	
	/** Column index constants. */
	//@formatter:off
	protected static final int COLUMN_REMOTE_KEY_ID = 0;
	/**
	 * Must stay in step with the column order remote_key_id, tag, value in SQL_SELECT.
	 */
	protected static final int COLUMN_TAG = 1;
	protected static final int COLUMN_VALUE = 2;
	//@formatter:on

	/** Fetch list of results from cursor. */
	protected RcRemoteKeyExt[] fetchMultiResults(Cursor cursor) throws Exception {
		Collection<RcRemoteKeyExt> results = new ArrayList<RcRemoteKeyExt>();
		try {
			while (cursor.moveToNext()) {
				RcRemoteKeyExt rcRemoteKeyExt = new RcRemoteKeyExt();
				populateDto(rcRemoteKeyExt, cursor);
				results.add(rcRemoteKeyExt);
			}
		} catch (Exception e) {
			// Any read error propagates unchanged, after the finally block has closed the cursor.
			throw e;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		RcRemoteKeyExt[] resultsArray = new RcRemoteKeyExt[results.size()];
		results.toArray(resultsArray);
		return resultsArray;
	}

	/** Populate fields of RcRemoteKeyExt dto from cursor. */
	protected void populateDto(RcRemoteKeyExt rcRemoteKeyExt, Cursor cursor) throws SQLException {
		//@formatter:off
		rcRemoteKeyExt.setRemoteKeyId(cursor.getInt(COLUMN_REMOTE_KEY_ID));
		rcRemoteKeyExt.setTag(cursor.getInt(COLUMN_TAG));
		rcRemoteKeyExt.setValue(cursor.getString(COLUMN_VALUE));
		//@formatter:on
	}

	@Override
	public peace.org.db.dto.RcRemoteKeyExt[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception {

		StringBuilder sql = new StringBuilder(64);
		sql.append(SQL_SELECT);

		if (where != null) {
			// The where text is inserted as is; its ? markers are filled from whereArgs in order.
			sql.append(" WHERE ").append(where).append(" ");
		}
		if (orderBy != null) {
			sql.append(orderBy);
		}
		if (limit > 0) {
			sql.append(" LIMIT ? , ?");
		}
		SqlInfo sqlInfo = new SqlInfo();
		if (whereArgs != null) {
			if (whereArgs.getClass().isArray()) {
				// An array supplies one argument per element; any other object counts as a single
				// argument, so a lone String filter needs no wrapping.
				sqlInfo.addBindArgs((Object[]) whereArgs);
			} else {
				sqlInfo.addBindArgs(whereArgs);
			}
		}
		if (limit > 0) {
			sqlInfo.addBindArgs(offset, limit);
		}
		sqlInfo.setSql(sql.toString());
		return fetchMultiResults(db.execQuery(sqlInfo));
	}

	/**
	 * SQL_SELECT is composed from this value when the object is created.
	 */
	public String getTableName() {
		return "RcRemoteKeyExt";
	}

}
