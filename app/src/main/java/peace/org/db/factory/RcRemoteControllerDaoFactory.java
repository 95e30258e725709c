/*
 * Each create() call returns a new RcRemoteControllerDaoImpl, typed only as the
 * RcRemoteControllerDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcRemoteControllerDao;
import peace.org.db.jdbc.RcRemoteControllerDaoImpl;

public class RcRemoteControllerDaoFactory {

	public static RcRemoteControllerDao create() {
		return new RcRemoteControllerDaoImpl();
	}
}
