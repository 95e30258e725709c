/*
 * Looks up RcFunctions rows, each a function id and a name, as RcFunctions objects.
 * findByPrimaryKey delegates to find with a function_id filter. find builds and executes the
 * query. fetchMultiResults converts the cursor into an array via populateDto and closes it
 * afterwards.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcFunctionsDao;
import peace.org.db.dto.RcFunctions;

public class RcFunctionsDaoImpl implements RcFunctionsDao {

	/**
	 * Column order here must match COLUMN_FUNCTION_ID and COLUMN_FUNCTION_NAME.
	 */
	protected final String SQL_SELECT = "SELECT function_id, function_name FROM " + getTableName();

	protected static final int COLUMN_FUNCTION_ID = 0;
	
	protected static final int COLUMN_FUNCTION_NAME = 1;
	

	@Override
	public RcFunctions findByPrimaryKey(DbUtils dbUtil, int functionId)
	throws Exception {
		// functionId is boxed to an Integer, which is not an array, so it is bound as the single
		// value; a limit of 0 means no LIMIT clause.
		RcFunctions[] result = find(dbUtil,"function_id = ?", functionId, null, 0, 0);
		// Null when no function has this id; otherwise, the first row read.
		return result.length == 0 ? null : result[0];
	}
	
	protected RcFunctions[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<RcFunctions> resultList = new ArrayList<RcFunctions>();
		try {
			// moveToNext starts before the first row and returns false past the last, so each row
			// is visited once.
			while (rs.moveToNext()) {
				RcFunctions bean = new RcFunctions();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(rs);
		}

		RcFunctions[] arrayResult = new RcFunctions[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(RcFunctions dto, Cursor rs) throws SQLException {
		dto.setFunctionId(rs.getInt(COLUMN_FUNCTION_ID));
		dto.setFunctionName(rs.getString(COLUMN_FUNCTION_NAME));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public RcFunctions[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            // No space is added here, so orderBy should begin with one when no whereClause
            // precedes it.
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
        if(limit > 0) {
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "RcFunctions";
    }

}
