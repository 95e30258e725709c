package peace.org.db.dto;

import peace.org.tools.EncryptionUtil;

/** One row of table RcBrandRemoteMap; filled by RcBrandRemoteMapDaoImpl.populateDto. */
public class RcBrandRemoteMap {
	private int deviceTypeId;
	private String brandId;
	private String remoteId;
	private int rank;
	private String country;

	public void setDeviceTypeId(int deviceTypeId) {
		this.deviceTypeId = deviceTypeId;
	}

	public void setBrandId(String brandId) {
		this.brandId = brandId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/** The stored remote id, decrypted to its number. */
	public int getRemoteIdInt() throws Exception {
		return EncryptionUtil.dec2Int(remoteId);
	}
}
