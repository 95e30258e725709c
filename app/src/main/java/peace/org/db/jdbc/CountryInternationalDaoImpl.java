/*
 * Queries the CountryInternational table and maps each row to a CountryInternational holding its
 * language code, country code and country name. The only public query is find. It joins SQL_SELECT
 * with the optional clauses, binds the values, and passes the resulting cursor to
 * fetchMultiResults. fetchMultiResults builds one object per row through populateDto and then
 * closes the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.CountryInternationalDao;
import peace.org.db.dto.CountryInternational;

public class CountryInternationalDaoImpl implements CountryInternationalDao {

	protected final String SQL_SELECT = "SELECT lang_code, country_code, country_name FROM " + getTableName();

	/**
	 * Zero-based position of lang_code in SQL_SELECT; the Cursor getters take this index.
	 */
	protected static final int COLUMN_LANG_CODE = 0;
	
	protected static final int COLUMN_COUNTRY_CODE = 1;
	
	protected static final int COLUMN_COUNTRY_NAME = 2;
	

	protected CountryInternational[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<CountryInternational> resultList = new ArrayList<CountryInternational>();
		try {
			// An empty cursor skips the loop and yields a zero-length array, never null.
			while (rs.moveToNext()) {
				CountryInternational bean = new CountryInternational();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		CountryInternational[] arrayResult = new CountryInternational[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(CountryInternational dto, Cursor rs) throws SQLException {
		dto.setLangCode(rs.getString(COLUMN_LANG_CODE));
		dto.setCountryCode(rs.getString(COLUMN_COUNTRY_CODE));
		dto.setCountryName(rs.getString(COLUMN_COUNTRY_NAME));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public CountryInternational[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            sql.append(orderBy);
        }
        if(limit > 0) {
            sql.append(" LIMIT ? , ?");
        }
        SqlInfo sqlInfo = new SqlInfo();
        if (parameters != null) {
            if (parameters.getClass().isArray()) {
                sqlInfo.addBindArgs((Object[])parameters);
            } else {
                sqlInfo.addBindArgs(parameters);
            }
        }
        // Offset and limit are bound after the caller's values because their two placeholders come
        // last in the SQL text.
        if(limit > 0) {
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        // Example: whereClause "lang_code = ?", parameters "en" and limit 0 run "SELECT lang_code,
        // country_code, country_name FROM CountryInternational WHERE lang_code = ? " with one bind
        // value.
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "CountryInternational";
    }

}
