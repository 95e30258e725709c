package peace.org.db.dto;

/** One row of table Province; filled by ProvinceDaoImpl.populateDto. */
public class Province {
	private String provinceId;
	private String provinceName;

	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}
}
