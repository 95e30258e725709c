/*
 * Reads the SpServiceProvider table into SpServiceProvider objects; each row holds a string id, a
 * short type, and name, letter and pinyin text. findByPrimaryKey is a thin layer over find with an
 * id filter. find builds the SQL and bind arguments, executes them through DbUtils and lets
 * fetchMultiResults map and close the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.SpServiceProviderDao;
import peace.org.db.dto.SpServiceProvider;

public class SpServiceProviderDaoImpl implements SpServiceProviderDao {

	/** Query fragment constants. */
	protected final String SQL_SELECT = "SELECT id, type, name, letter, pinyin FROM " + getTableName();
	
	/** Column index constants. */
	//@formatter:off
	protected static final int COLUMN_ID = 0;
	protected static final int COLUMN_TYPE = 1;
	protected static final int COLUMN_NAME = 2;
	protected static final int COLUMN_LETTER = 3;
	protected static final int COLUMN_PINYIN = 4;
	//@formatter:on

	@Override
	public peace.org.db.dto.SpServiceProvider findByPrimaryKey(DbUtils db, String id) throws Exception {
		// Limit 0 leaves out the LIMIT clause, so the id is the only bound argument.
		peace.org.db.dto.SpServiceProvider[] objects = find(db, "id = ?", id, null, 0, 0);
		// With no match the result is null; if several rows share the id, only the first in cursor
		// order is returned.
		return objects.length == 0 ? null : objects[0];
	}

	/** Fetch list of results from cursor. */
	protected SpServiceProvider[] fetchMultiResults(Cursor cursor) throws Exception {
		Collection<SpServiceProvider> results = new ArrayList<SpServiceProvider>();
		try {
			while (cursor.moveToNext()) {
				SpServiceProvider spServiceProvider = new SpServiceProvider();
				populateDto(spServiceProvider, cursor);
				results.add(spServiceProvider);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(cursor);
		}
		// The list is copied into an exactly sized array; no rows gives a zero-length array.
		SpServiceProvider[] resultsArray = new SpServiceProvider[results.size()];
		results.toArray(resultsArray);
		return resultsArray;
	}

	/** Populate fields of SpServiceProvider dto from cursor. */
	protected void populateDto(SpServiceProvider spServiceProvider, Cursor cursor) throws SQLException {
		//@formatter:off
		spServiceProvider.setId(cursor.getString(COLUMN_ID));
		// type is read with getShort, unlike the string columns around it.
		spServiceProvider.setType(cursor.getShort(COLUMN_TYPE));
		spServiceProvider.setName(cursor.getString(COLUMN_NAME));
		spServiceProvider.setLetter(cursor.getString(COLUMN_LETTER));
		spServiceProvider.setPinyin(cursor.getString(COLUMN_PINYIN));
		//@formatter:on
	}

	@Override
	public peace.org.db.dto.SpServiceProvider[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception {

		StringBuilder sql = new StringBuilder(64);
		sql.append(SQL_SELECT);

		if (where != null) {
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
				// The cast needs an array of objects; its elements become the filter arguments in
				// order, ahead of any paging values.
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
		return "SpServiceProvider";
	}

}
