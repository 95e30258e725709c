/*
 * Loads City rows with DbUtils and turns each into a City. find builds the SELECT, where clause,
 * order clause and LIMIT as one string, and collects the bind values in placeholder order. The
 * cursor it gets back is drained and closed by fetchMultiResults, with populateDto copying the
 * three columns. findByPrimaryKey narrows find to one city_id.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.CityDao;
import peace.org.db.dto.City;

public class CityDaoImpl implements CityDao {

	/**
	 * Columns are read by position, so this list and the COLUMN_ constants must stay in step.
	 */
	protected final String SQL_SELECT = "SELECT city_id, city_name, province_id FROM " + getTableName();

	protected static final int COLUMN_CITY_ID = 0;
	
	protected static final int COLUMN_CITY_NAME = 1;
	
	protected static final int COLUMN_PROVINCE_ID = 2;
	

	@Override
	public City findByPrimaryKey(DbUtils dbUtil, String cityId)
	throws Exception {
		City[] result = find(dbUtil,"city_id = ?", cityId, null, 0, 0);
		// With no matching row, the empty array maps to null; with several rows, the first cursor
		// row wins.
		return result.length == 0 ? null : result[0];
	}
	
	protected City[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<City> resultList = new ArrayList<City>();
		try {
			while (rs.moveToNext()) {
				City bean = new City();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		City[] arrayResult = new City[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(City dto, Cursor rs) throws SQLException {
		dto.setCityId(rs.getString(COLUMN_CITY_ID));
		dto.setCityName(rs.getString(COLUMN_CITY_NAME));
		dto.setProvinceId(rs.getString(COLUMN_PROVINCE_ID));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public City[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            // Appended verbatim, so the caller passes the whole clause, including ORDER BY and its
            // own leading space when needed.
            sql.append(orderBy);
        }
        if(limit > 0) {
            // In SQLite, "LIMIT a, b" skips a rows and returns at most b, so offset 20 and limit
            // 10 give rows 21 to 30.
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
        if(limit > 0) {
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "City";
    }

}
