/*
 * Each create() call returns a new RcRemoteKeyDaoImpl behind the RcRemoteKeyDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcRemoteKeyDao;
import peace.org.db.jdbc.RcRemoteKeyDaoImpl;

public class RcRemoteKeyDaoFactory {

	public static RcRemoteKeyDao create() {
		return new RcRemoteKeyDaoImpl();
	}
}
