/*
 * Each create() call builds a new RcRemoteControllerExtDaoImpl and hands it out as an
 * RcRemoteControllerExtDao.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcRemoteControllerExtDao;
import peace.org.db.jdbc.RcRemoteControllerExtDaoImpl;

public class RcRemoteControllerExtDaoFactory {

	public static RcRemoteControllerExtDao create() {
		return new RcRemoteControllerExtDaoImpl();
	}
}
