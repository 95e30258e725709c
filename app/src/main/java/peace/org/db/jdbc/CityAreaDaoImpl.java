/*
 * Reads CityArea rows through xUtils DbUtils and turns them into CityArea objects. find builds the
 * SELECT text and its positional bind values, runs it, and hands the cursor to fetchMultiResults.
 * fetchMultiResults calls populateDto once per row, using the fixed column indices.
 * findByPrimaryKey is find with an area_id filter that keeps only the first row.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.CityAreaDao;
import peace.org.db.dto.CityArea;

public class CityAreaDaoImpl implements CityAreaDao {

	/**
	 * Built once per instance from getTableName(), and the column order here fixes the COLUMN_
	 * indices below.
	 */
	protected final String SQL_SELECT = "SELECT area_id, area_name, province_id, city_id FROM " + getTableName();

	/**
	 * Cursor index of area_id, matching its position in SQL_SELECT, so reordering the select list
	 * means renumbering these constants.
	 */
	protected static final int COLUMN_AREA_ID = 0;
	
	protected static final int COLUMN_AREA_NAME = 1;
	
	protected static final int COLUMN_PROVINCE_ID = 2;
	
	protected static final int COLUMN_CITY_ID = 3;
	

	@Override
	public CityArea findByPrimaryKey(DbUtils dbUtil, String areaId)
	throws Exception {
		// A limit of 0 adds no LIMIT clause, so every matching row is read and only the first is
		// kept. When nothing matches, the result is null.
		CityArea[] result = find(dbUtil,"area_id = ?", areaId, null, 0, 0);
		return result.length == 0 ? null : result[0];
	}
	
	protected CityArea[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<CityArea> resultList = new ArrayList<CityArea>();
		try {
			while (rs.moveToNext()) {
				CityArea bean = new CityArea();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closes the cursor whether or not mapping threw, so the cursor does not outlive this
			// call.
			IOUtils.closeQuietly(rs);
		}

		CityArea[] arrayResult = new CityArea[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(CityArea dto, Cursor rs) throws SQLException {
		dto.setAreaId(rs.getString(COLUMN_AREA_ID));
		dto.setAreaName(rs.getString(COLUMN_AREA_NAME));
		dto.setProvinceId(rs.getString(COLUMN_PROVINCE_ID));
		dto.setCityId(rs.getString(COLUMN_CITY_ID));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public CityArea[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            // The trailing space separates the condition from any order clause appended next.
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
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
    	return "CityArea";
    }

}
