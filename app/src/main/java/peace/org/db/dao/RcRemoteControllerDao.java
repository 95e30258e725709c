package peace.org.db.dao;

import com.lidroid.xutils.DbUtils;

import peace.org.db.dto.RcRemoteController;

public interface RcRemoteControllerDao {

	/** The row whose primary key equals the given value, or null. */
	RcRemoteController findByPrimaryKey(DbUtils db, String remoteId) throws Exception;

	/**
	 * Rows matching where (null for all), bound to whereArgs (one value or an Object[]); orderBy is
	 * appended as given; limit > 0 adds "LIMIT offset, limit". Never null.
	 */
	RcRemoteController[] find(DbUtils db, String where, Object whereArgs, String orderBy, int offset, int limit) throws Exception;
}
