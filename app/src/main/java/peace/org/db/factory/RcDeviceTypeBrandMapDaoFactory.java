/*
 * Each create() call builds a new RcDeviceTypeBrandMapDaoImpl and hands it out as an
 * RcDeviceTypeBrandMapDao.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcDeviceTypeBrandMapDao;
import peace.org.db.jdbc.RcDeviceTypeBrandMapDaoImpl;

public class RcDeviceTypeBrandMapDaoFactory {

	public static RcDeviceTypeBrandMapDao create() {
		return new RcDeviceTypeBrandMapDaoImpl();
	}
}
