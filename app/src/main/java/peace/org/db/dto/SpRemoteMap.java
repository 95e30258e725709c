/*
 * Holds one SpRemoteMap row: text ids for sp, city, area and remote plus an int rank. Each setter
 * stores its argument unchanged, and the class offers no getters.
 */
package peace.org.db.dto;

/** One row of table SpRemoteMap; filled by SpRemoteMapDaoImpl.populateDto. */
public class SpRemoteMap {
	private String spId;
	private String cityId;
	private String areaId;
	private String remoteId;
	private int rank;

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
