/*
 * Holds one CountryInternational row as three text fields; each setter stores its argument
 * unchanged, and the class offers no getter for any of them.
 */
package peace.org.db.dto;

/** One row of table CountryInternational; filled by CountryInternationalDaoImpl.populateDto. */
public class CountryInternational {
	private String langCode;
	private String countryCode;
	private String countryName;

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
}
