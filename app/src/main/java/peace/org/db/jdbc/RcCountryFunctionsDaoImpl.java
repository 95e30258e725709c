/*
 * Fetches display names per language code from RcCountryFunctions, one RcCountryFunctions object
 * per row with a function id, a language code and a display name. find turns its arguments into
 * SQL plus ordered bind values and runs it. fetchMultiResults then reads every row through
 * populateDto and closes the cursor, even when mapping fails.
 */
package peace.org.db.jdbc;

import android.database.Cursor;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.util.IOUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import peace.org.db.dao.RcCountryFunctionsDao;
import peace.org.db.dto.RcCountryFunctions;

public class RcCountryFunctionsDaoImpl implements RcCountryFunctionsDao {

	protected final String SQL_SELECT = "SELECT function_id, lang_code, display_name FROM " + getTableName();

	/**
	 * Index 0 in SQL_SELECT, read with getInt because function_id is held as an int.
	 */
	protected static final int COLUMN_FUNCTION_ID = 0;
	
	protected static final int COLUMN_LANG_CODE = 1;
	
	protected static final int COLUMN_DISPLAY_NAME = 2;
	

	protected RcCountryFunctions[] fetchMultiResults(Cursor rs) throws Exception {
		Collection<RcCountryFunctions> resultList = new ArrayList<RcCountryFunctions>();
		try {
			while (rs.moveToNext()) {
				RcCountryFunctions bean = new RcCountryFunctions();
				populateDto(bean, rs);
				resultList.add(bean);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and on exception, so the cursor is released before results or errors
			// leave.
			IOUtils.closeQuietly(rs);
		}

		RcCountryFunctions[] arrayResult = new RcCountryFunctions[resultList.size()];
		resultList.toArray(arrayResult);
		return arrayResult;
	}

	protected void populateDto(RcCountryFunctions dto, Cursor rs) throws SQLException {
		dto.setFunctionId(rs.getInt(COLUMN_FUNCTION_ID));
		dto.setLangCode(rs.getString(COLUMN_LANG_CODE));
		dto.setDisplayName(rs.getString(COLUMN_DISPLAY_NAME));
	}

    /**
     * Runs the select with an optional where clause, order clause and limit.
     * parameters may be a single bind value or an array of them.
     */
    @Override
    public RcCountryFunctions[] find(DbUtils db, String whereClause, Object parameters, String orderBy, int offset, int limit)
    throws Exception {
        StringBuilder sql = new StringBuilder(64);
        sql.append(SQL_SELECT);
        if (whereClause != null) {
            // whereClause is spliced in as text, and its ? placeholders are filled from
            // parameters, for example "function_id = ? AND lang_code = ?".
            sql.append(" WHERE ").append(whereClause).append(" ");
        }
        if(orderBy != null) {
            sql.append(orderBy);
        }
        if(limit > 0) {
            sql.append(" LIMIT ? , ?");
        }
        SqlInfo sqlInfo = new SqlInfo();
        // Null parameters add no bind values, which suits a whereClause without placeholders.
        if (parameters != null) {
            if (parameters.getClass().isArray()) {
                sqlInfo.addBindArgs((Object[])parameters);
            } else {
                sqlInfo.addBindArgs(parameters);
            }
        }
        if(limit > 0) {
            // These two values must follow the where values because the LIMIT placeholders are the
            // last in the statement.
            sqlInfo.addBindArgs(offset, limit);
        }
        sqlInfo.setSql(sql.toString());
        return fetchMultiResults(db.execQuery(sqlInfo));
    }
    public String getTableName(){
    	return "RcCountryFunctions";
    }

}
