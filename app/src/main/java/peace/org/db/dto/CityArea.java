/*
 * Holds one CityArea row as four text fields; each setter stores its argument unchanged, and the
 * class has no getter, so nothing here reads them back.
 */
package peace.org.db.dto;

/** One row of table CityArea; filled by CityAreaDaoImpl.populateDto. */
public class CityArea {
	private String areaId;
	private String areaName;
	private String provinceId;
	private String cityId;

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}
}
