/*
 * Queries the SpRemoteMap table and returns its rows as SpRemoteMap objects; each row links sp_id,
 * city_id and area_id to a remote_id with an integer rank. find builds the statement and argument
 * list, and DbUtils runs it. fetchMultiResults copies each cursor row through populateDto before
 * closing the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.SpRemoteMapDao;
import peace.org.db.dto.SpRemoteMap;

public class SpRemoteMapDaoImpl implements SpRemoteMapDao {

	/** Query fragment constants. */
	protected final String SQL_SELECT = "SELECT sp_id, city_id, area_id, remote_id, rank FROM " + getTableName();
	
	/** Column index constants. */
	//@formatter:off
	protected static final int COLUMN_SP_ID = 0;
	/**
	 * Indexes follow the order sp_id, city_id, area_id, remote_id, rank in SQL_SELECT.
	 */
	protected static final int COLUMN_CITY_ID = 1;
	protected static final int COLUMN_AREA_ID = 2;
	protected static final int COLUMN_REMOTE_ID = 3;
	protected static final int COLUMN_RANK = 4;
	//@formatter:on

	/** Fetch list of results from cursor. */
	protected SpRemoteMap[] fetchMultiResults(Cursor cursor) throws Exception {
		Collection<SpRemoteMap> results = new ArrayList<SpRemoteMap>();
		try {
			while (cursor.moveToNext()) {
				SpRemoteMap spRemoteMap = new SpRemoteMap();
				populateDto(spRemoteMap, cursor);
				results.add(spRemoteMap);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		SpRemoteMap[] resultsArray = new SpRemoteMap[results.size()];
		results.toArray(resultsArray);
		return resultsArray;
	}

	/** Populate fields of SpRemoteMap dto from cursor. */
	protected void populateDto(SpRemoteMap spRemoteMap, Cursor cursor) throws SQLException {
		//@formatter:off
		spRemoteMap.setSpId(cursor.getString(COLUMN_SP_ID));
		spRemoteMap.setCityId(cursor.getString(COLUMN_CITY_ID));
		spRemoteMap.setAreaId(cursor.getString(COLUMN_AREA_ID));
		spRemoteMap.setRemoteId(cursor.getString(COLUMN_REMOTE_ID));
		// rank is the only column read as an int; the ids are all read as strings.
		spRemoteMap.setRank(cursor.getInt(COLUMN_RANK));
		//@formatter:on
	}

	@Override
	public peace.org.db.dto.SpRemoteMap[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception {

		StringBuilder sql = new StringBuilder(64);
		sql.append(SQL_SELECT);

		if (where != null) {
			sql.append(" WHERE ").append(where).append(" ");
		}
		if (orderBy != null) {
			// Nothing is inserted before orderBy, so it must start with a space and the ORDER BY
			// keyword, for example " ORDER BY rank".
			sql.append(orderBy);
		}
		if (limit > 0) {
			// Paging is applied only for a positive limit; for example, offset 0 and limit 5 gives
			// the first five rows. Otherwise every matching row is returned.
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
		return "SpRemoteMap";
	}

}
