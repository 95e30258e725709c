/*
 * Each create() call returns a new RcRemoteKeyExtDaoImpl behind the RcRemoteKeyExtDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcRemoteKeyExtDao;
import peace.org.db.jdbc.RcRemoteKeyExtDaoImpl;

public class RcRemoteKeyExtDaoFactory {

	public static RcRemoteKeyExtDao create() {
		return new RcRemoteKeyExtDaoImpl();
	}
}
