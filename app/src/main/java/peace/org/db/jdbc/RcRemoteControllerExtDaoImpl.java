/*
 * Reads rows of the RcRemoteControllerExt table into arrays of DTOs. find builds a SELECT over
 * three fixed columns and adds an optional filter, ordering and page window. It binds the
 * arguments through xUtils and runs the query. fetchMultiResults then walks the cursor, fills one
 * object per row through populateDto and closes the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcRemoteControllerExtDao;
import peace.org.db.dto.RcRemoteControllerExt;

public class RcRemoteControllerExtDaoImpl implements RcRemoteControllerExtDao {

	/** Query fragment constants. */
	protected final String SQL_SELECT = "SELECT remote_id, tag, value FROM " + getTableName();
	
	/** Column index constants. */
	//@formatter:off
	protected static final int COLUMN_REMOTE_ID = 0;
	/**
	 * These indexes must match the column order in SQL_SELECT: remote_id, then tag, then value.
	 */
	protected static final int COLUMN_TAG = 1;
	protected static final int COLUMN_VALUE = 2;
	//@formatter:on

	/** Fetch list of results from cursor. */
	protected RcRemoteControllerExt[] fetchMultiResults(Cursor cursor) throws Exception {
		Collection<RcRemoteControllerExt> results = new ArrayList<RcRemoteControllerExt>();
		try {
			while (cursor.moveToNext()) {
				RcRemoteControllerExt rcRemoteControllerExt = new RcRemoteControllerExt();
				populateDto(rcRemoteControllerExt, cursor);
				results.add(rcRemoteControllerExt);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		// No matching rows gives an empty array rather than null.
		RcRemoteControllerExt[] resultsArray = new RcRemoteControllerExt[results.size()];
		results.toArray(resultsArray);
		return resultsArray;
	}

	/** Populate fields of RcRemoteControllerExt dto from cursor. */
	protected void populateDto(RcRemoteControllerExt rcRemoteControllerExt, Cursor cursor) throws SQLException {
		//@formatter:off
		rcRemoteControllerExt.setRemoteId(cursor.getInt(COLUMN_REMOTE_ID));
		rcRemoteControllerExt.setTag(cursor.getInt(COLUMN_TAG));
		rcRemoteControllerExt.setValue(cursor.getString(COLUMN_VALUE));
		//@formatter:on
	}

	@Override
	public peace.org.db.dto.RcRemoteControllerExt[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception {

		StringBuilder sql = new StringBuilder(64);
		sql.append(SQL_SELECT);

		if (where != null) {
			sql.append(" WHERE ").append(where).append(" ");
		}
		if (orderBy != null) {
			// orderBy is appended verbatim with no keyword or space, so the caller passes the
			// whole clause, for example " ORDER BY tag".
			sql.append(orderBy);
		}
		if (limit > 0) {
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
			// Bound after the filter arguments so the values line up with the placeholders in text
			// order; SQLite reads LIMIT a, b as skip a rows and return at most b.
			sqlInfo.addBindArgs(offset, limit);
		}
		sqlInfo.setSql(sql.toString());
		return fetchMultiResults(db.execQuery(sqlInfo));
	}

	public String getTableName() {
		return "RcRemoteControllerExt";
	}

}
