/*
 * Reads Province rows, each an id and a name, through DbUtils. find composes the statement and
 * bind list and executes it. fetchMultiResults walks the cursor, filling a new Province per row
 * via populateDto, and then closes the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.ProvinceDao;
import peace.org.db.dto.Province;

public class ProvinceDaoImpl implements ProvinceDao {

	/**
	 * getTableName() is called while this field initialises, giving a statement ending in "FROM
	 * Province".
	 */
	protected final String SQL_SELECT = "SELECT province_id, province_name FROM " + getTableName();

	protected static final int COLUMN_PROVINCE_ID = 0;
	
	protected static final int COLUMN_PROVINCE_NAME = 1;
	

	protected Province[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<Province> resultList = new ArrayList<Province>();
		try {
			while (rs.moveToNext()) {
				Province bean = new Province();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			// The exception passes on unchanged, and the finally block still closes the cursor
			// first.
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		Province[] arrayResult = new Province[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(Province dto, Cursor rs) throws SQLException {
		dto.setProvinceId(rs.getString(COLUMN_PROVINCE_ID));
		dto.setProvinceName(rs.getString(COLUMN_PROVINCE_NAME));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public Province[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        // A null whereClause leaves the statement unfiltered, so every province is returned.
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            sql.append(orderBy);
        }
        // When limit is 0 or negative, no LIMIT is written and offset is ignored entirely.
        if(limit > 0) {
            sql.append(" LIMIT ? , ?");
        }
        SqlInfo sqlInfo = new SqlInfo();
        if (parameters != null) {
            // Each element of an object array becomes one bind value, in order, for successive ?
            // in whereClause.
            if (parameters.getClass().isArray()) {
                sqlInfo.addBindArgs((Object[])parameters);
            } else {
                sqlInfo.addBindArgs(parameters);
            }
        }
        if(limit > 0) {
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "Province";
    }

}
