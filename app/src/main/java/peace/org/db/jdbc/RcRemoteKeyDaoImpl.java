/*
 * Loads rows of the RcRemoteKey table, seven columns per row including a binary pulse_data value,
 * into RcRemoteKey objects. find composes the query text and its bind arguments in matching order
 * and runs them through DbUtils.execQuery. It passes the cursor to fetchMultiResults, which builds
 * one object per row with populateDto and closes the cursor in a finally block, even when a row
 * fails to map.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcRemoteKeyDao;
import peace.org.db.dto.RcRemoteKey;

public class RcRemoteKeyDaoImpl implements RcRemoteKeyDao {

	/** Query fragment constants. */
	protected final String SQL_SELECT = "SELECT remote_key_id,remote_id,function_id,format_id,system_code,data_code,pulse_data from " + getTableName();
	
	/** Column index constants. */
	//@formatter:off
	protected static final int COLUMN_REMOTE_KEY_ID = 0;
	/**
	 * Positions follow the column list in SQL_SELECT, so adding or moving a column there means
	 * renumbering these.
	 */
	protected static final int COLUMN_REMOTE_ID = 1;
	protected static final int COLUMN_FUNCTION_ID = 2;
	protected static final int COLUMN_FORMAT_ID = 3;
	protected static final int COLUMN_SYSTEM_CODE = 4;
	protected static final int COLUMN_DATA_CODE = 5;
	protected static final int COLUMN_PULSE_DATA = 6;
	//@formatter:on

	/** Fetch list of results from cursor. */
	protected RcRemoteKey[] fetchMultiResults(Cursor cursor) throws Exception {
		Collection<RcRemoteKey> results = new ArrayList<RcRemoteKey>();
		try {
			while (cursor.moveToNext()) {
				RcRemoteKey rcRemoteKey = new RcRemoteKey();
				populateDto(rcRemoteKey, cursor);
				results.add(rcRemoteKey);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		RcRemoteKey[] resultsArray = new RcRemoteKey[results.size()];
		results.toArray(resultsArray);
		return resultsArray;
	}

	/** Populate fields of RcRemoteKey dto from cursor. */
	protected void populateDto(RcRemoteKey rcRemoteKey, Cursor cursor) throws SQLException {
		//@formatter:off
		rcRemoteKey.setRemoteKeyId(cursor.getInt(COLUMN_REMOTE_KEY_ID));
		// remote_id and format_id are read as strings, while the key and function ids are read as
		// ints.
		rcRemoteKey.setRemoteId(cursor.getString(COLUMN_REMOTE_ID));
		rcRemoteKey.setFunctionId(cursor.getInt(COLUMN_FUNCTION_ID));
		rcRemoteKey.setFormatId(cursor.getString(COLUMN_FORMAT_ID));
		rcRemoteKey.setSystemCode(cursor.getString(COLUMN_SYSTEM_CODE));
		rcRemoteKey.setDataCode(cursor.getString(COLUMN_DATA_CODE));
		// The blob is taken as a raw byte array.
		rcRemoteKey.setPulseData(cursor.getBlob(COLUMN_PULSE_DATA));
		//@formatter:on
	}

	@Override
	public peace.org.db.dto.RcRemoteKey[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception {

		StringBuilder sql = new StringBuilder(64);
		sql.append(SQL_SELECT);

		if (where != null) {
			sql.append(" WHERE ").append(where).append(" ");
		}
		if (orderBy != null) {
			sql.append(orderBy);
		}
		if (limit > 0) {
			// The two placeholders are offset and row count; with offset 20 and limit 10, rows 21
			// to 30 come back. A limit of zero or less leaves out the clause, and the offset is
			// then ignored.
			sql.append(" LIMIT ? , ?");
		}
		SqlInfo sqlInfo = new SqlInfo();
		if (whereArgs != null) {
			if (whereArgs.getClass().isArray()) {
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

	public String getTableName() {
		return "RcRemoteKey";
	}

}
