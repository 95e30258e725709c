/*
 * Each create() call returns a new RcFunctionsDaoImpl behind the RcFunctionsDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcFunctionsDao;
import peace.org.db.jdbc.RcFunctionsDaoImpl;

public class RcFunctionsDaoFactory {

	public static RcFunctionsDao create() {
		return new RcFunctionsDaoImpl();
	}
}
