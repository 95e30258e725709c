/*
 * Each create() call returns a new SpRemoteMapDaoImpl behind the SpRemoteMapDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.SpRemoteMapDao;
import peace.org.db.jdbc.SpRemoteMapDaoImpl;

public class SpRemoteMapDaoFactory {

	public static SpRemoteMapDao create() {
		return new SpRemoteMapDaoImpl();
	}
}
