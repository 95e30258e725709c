package peace.org.db.dao;

import com.lidroid.xutils.DbUtils;

import peace.org.db.dto.RcCountryFunctions;

public interface RcCountryFunctionsDao {

	/**
	 * Rows matching where (null for all), bound to whereArgs (one value or an Object[]); orderBy is
	 * appended as given; limit > 0 adds "LIMIT offset, limit". Never null.
	 */
	RcCountryFunctions[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception;
}
