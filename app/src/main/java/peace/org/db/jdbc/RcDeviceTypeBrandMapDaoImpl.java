/*
 * Reads RcDeviceTypeBrandMap rows, each pairing a device type with a brand, a rank and a country,
 * into RcDeviceTypeBrandMap objects. find is the single query entry point. It assembles the
 * SELECT, an optional WHERE, verbatim order text and an optional LIMIT, and binds values in the
 * order their placeholders appear. It then hands the cursor to fetchMultiResults, which fills one
 * object per row via populateDto and closes the cursor.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcDeviceTypeBrandMapDao;
import peace.org.db.dto.RcDeviceTypeBrandMap;

public class RcDeviceTypeBrandMapDaoImpl implements RcDeviceTypeBrandMapDao {

	/**
	 * Four columns; their positions 0 to 3 are the COLUMN_ constants below.
	 */
	protected final String SQL_SELECT = "SELECT device_type_id, brand_id, rank, country FROM " + getTableName();

	protected static final int COLUMN_DEVICE_TYPE_ID = 0;
	
	protected static final int COLUMN_BRAND_ID = 1;

	protected static final int COLUMN_RANK = 2;
	
	protected static final int COLUMN_COUNTRY = 3;

	protected RcDeviceTypeBrandMap[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<RcDeviceTypeBrandMap> resultList = new ArrayList<RcDeviceTypeBrandMap>();
		try {
			while (rs.moveToNext()) {
				RcDeviceTypeBrandMap bean = new RcDeviceTypeBrandMap();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		// Sized from the collected rows, so zero rows give an empty array rather than null.
		RcDeviceTypeBrandMap[] arrayResult = new RcDeviceTypeBrandMap[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(RcDeviceTypeBrandMap dto, Cursor rs) throws SQLException {
		// Integer columns use getInt and text columns use getString, each by index.
		dto.setDeviceTypeId(rs.getInt(COLUMN_DEVICE_TYPE_ID));
		dto.setBrandId(rs.getString(COLUMN_BRAND_ID));
		dto.setRank(rs.getInt(COLUMN_RANK));
		dto.setCountry(rs.getString(COLUMN_COUNTRY));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public RcDeviceTypeBrandMap[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            sql.append(orderBy);
        }
        // Example: offset 10 and limit 10 append " LIMIT ? , ?" bound to 10 and 10, returning rows
        // 11 to 20.
        if(limit > 0) {
            sql.append(" LIMIT ? , ?");
        }
        SqlInfo sqlInfo = new SqlInfo();
        if (parameters != null) {
            // A single non-array value such as a String or an Integer becomes one bind value.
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
    	return "RcDeviceTypeBrandMap";
    }

}
