/*
 * Each create() call returns a new RcCountryFunctionsDaoImpl, typed only as the
 * RcCountryFunctionsDao interface.
 */
package peace.org.db.factory;

import peace.org.db.dao.RcCountryFunctionsDao;
import peace.org.db.jdbc.RcCountryFunctionsDaoImpl;

public class RcCountryFunctionsDaoFactory {

	public static RcCountryFunctionsDao create() {
		return new RcCountryFunctionsDaoImpl();
	}
}
