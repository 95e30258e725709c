/*
 * Each create() call returns a new RcBrandRemoteMapDaoImpl, typed only as the RcBrandRemoteMapDao
 * interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcBrandRemoteMapDao;
import peace.org.db.jdbc.RcBrandRemoteMapDaoImpl;

public class RcBrandRemoteMapDaoFactory {

	public static RcBrandRemoteMapDao create() {
		return new RcBrandRemoteMapDaoImpl();
	}
}
