package peace.org.db.dto;

/** One row of table City; filled by CityDaoImpl.populateDto. */
public class City {
	private String cityId;
	private String cityName;
	private String provinceId;

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}
}
