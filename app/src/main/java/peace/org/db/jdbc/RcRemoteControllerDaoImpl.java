/*
 * Loads RcRemoteController rows, each a remote id, a frequency, a type and a binary param, into
 * RcRemoteController objects. findByPrimaryKey narrows find to one remote_id. find builds the SQL
 * with an optional WHERE, order text and LIMIT, binds values in placeholder order, and runs it.
 * fetchMultiResults then walks and closes the cursor, calling populateDto for each row.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcRemoteControllerDao;
import peace.org.db.dto.RcRemoteController;

public class RcRemoteControllerDaoImpl implements RcRemoteControllerDao {

	/**
	 * Columns are fetched by position, so COLUMN_REMOTE_ID through COLUMN_PARAM follow this order.
	 */
	protected final String SQL_SELECT = "SELECT remote_id, frequency, type, param FROM " + getTableName();

	protected static final int COLUMN_REMOTE_ID = 0;
	
	protected static final int COLUMN_FREQUENCY = 1;
	
	protected static final int COLUMN_TYPE = 2;
	
	protected static final int COLUMN_PARAM = 3;
	

	@Override
	public RcRemoteController findByPrimaryKey(DbUtils dbUtil, String remoteId)
	throws Exception {
		// Only remote_id filters here, and the returned array is empty when no remote matches.
		RcRemoteController[] result = find(dbUtil,"remote_id = ?", remoteId, null, 0, 0);
		return result.length == 0 ? null : result[0];
	}
	
	protected RcRemoteController[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<RcRemoteController> resultList = new ArrayList<RcRemoteController>();
		try {
			while (rs.moveToNext()) {
				RcRemoteController bean = new RcRemoteController();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Released here in every case, including when populateDto throws.
			IOUtils.closeQuietly(rs);
		}

		RcRemoteController[] arrayResult = new RcRemoteController[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(RcRemoteController dto, Cursor rs) throws SQLException {
		dto.setRemoteId(rs.getString(COLUMN_REMOTE_ID));
		dto.setFrequency(rs.getInt(COLUMN_FREQUENCY));
		// type is read as a short, and param as raw bytes from the blob column.
		dto.setType(rs.getShort(COLUMN_TYPE));
		dto.setParam(rs.getBlob(COLUMN_PARAM));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public RcRemoteController[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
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
            // Example: limit 1 with offset 0 adds " LIMIT ? , ?" bound to 0 and 1, so at most one
            // row returns.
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
        // The cursor from execQuery is consumed and closed by fetchMultiResults, not here.
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "RcRemoteController";
    }

}
