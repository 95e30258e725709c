/*
 * Holds one RcCountryFunctions row: an int function id, a language code and a display name, each
 * stored unchanged by a setter; only the display name has a getter.
 */
package peace.org.db.dto;

/** One row of table RcCountryFunctions; filled by RcCountryFunctionsDaoImpl.populateDto. */
public class RcCountryFunctions {
	private int functionId;
	private String langCode;
	private String displayName;

	public void setFunctionId(int functionId) {
		this.functionId = functionId;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
