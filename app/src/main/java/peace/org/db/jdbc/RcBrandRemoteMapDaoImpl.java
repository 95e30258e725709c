/*
 * Maps rows of RcBrandRemoteMap, which link a device type, a brand and a remote with a rank and a
 * country, into RcBrandRemoteMap objects. Callers reach it through find, which builds the SQL and
 * bind list and returns the rows as an array. fetchMultiResults holds the cursor from execution
 * until it closes it. populateDto reads each column by its fixed index.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcBrandRemoteMapDao;
import peace.org.db.dto.RcBrandRemoteMap;

public class RcBrandRemoteMapDaoImpl implements RcBrandRemoteMapDao {

	/**
	 * Five columns in this order; COLUMN_DEVICE_TYPE_ID through COLUMN_COUNTRY are their positions
	 * 0 to 4.
	 */
	protected final String SQL_SELECT = "SELECT device_type_id, brand_id, remote_id, rank, country FROM " + getTableName();

	protected static final int COLUMN_DEVICE_TYPE_ID = 0;

	protected static final int COLUMN_BRAND_ID = 1;

	protected static final int COLUMN_REMOTE_ID = 2;

	protected static final int COLUMN_RANK = 3;

	protected static final int COLUMN_COUNTRY = 4;

	protected RcBrandRemoteMap[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<RcBrandRemoteMap> resultList = new ArrayList<RcBrandRemoteMap>();
		try {
			while (rs.moveToNext()) {
				RcBrandRemoteMap bean = new RcBrandRemoteMap();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		RcBrandRemoteMap[] arrayResult = new RcBrandRemoteMap[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(RcBrandRemoteMap dto, Cursor rs) throws SQLException {
		// device_type_id and rank are read as ints, and the other three columns as strings.
		dto.setDeviceTypeId(rs.getInt(COLUMN_DEVICE_TYPE_ID));
		dto.setBrandId(rs.getString(COLUMN_BRAND_ID));
		dto.setRemoteId(rs.getString(COLUMN_REMOTE_ID));
		dto.setRank(rs.getInt(COLUMN_RANK));
		dto.setCountry(rs.getString(COLUMN_COUNTRY));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public RcBrandRemoteMap[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        // orderBy is inserted as written, for example " ORDER BY rank", so it must carry the
        // keyword itself.
        if(orderBy != null) {
            sql.append(orderBy);
        }
        if(limit > 0) {
            sql.append(" LIMIT ? , ?");
        }
        SqlInfo sqlInfo = new SqlInfo();
        if (parameters != null) {
            // Example: parameters new Object[]{1, "b"} with whereClause "device_type_id = ? AND
            // brand_id = ?" binds 1 and then "b".
            if (parameters.getClass().isArray()) {
                sqlInfo.addBindArgs((Object[])parameters);
            } else {
                sqlInfo.addBindArgs(parameters);
            }
        }
        if(limit > 0) {
            // Offset comes before limit, matching SQLite's "LIMIT offset, count"; offset 0 with
            // limit 5 returns the first five rows.
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "RcBrandRemoteMap";
    }

}
