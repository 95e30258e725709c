/*
 * Holds one RcDeviceTypeBrandMap row: an int device type id and rank plus a text brand id and
 * country. Each setter stores its value unchanged, and no getter reads them back.
 */
package peace.org.db.dto;

/** One row of table RcDeviceTypeBrandMap; filled by RcDeviceTypeBrandMapDaoImpl.populateDto. */
public class RcDeviceTypeBrandMap {
	private int deviceTypeId;
	private String brandId;
	private int rank;
	private String country;

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
