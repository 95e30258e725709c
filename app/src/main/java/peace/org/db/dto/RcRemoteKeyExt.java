/*
 * Holds one RcRemoteKeyExt row: an int remote key id, an int tag and a text value. Tag and value
 * have getters, while the key id can only be set.
 */
package peace.org.db.dto;

/** One row of table RcRemoteKeyExt; filled by RcRemoteKeyExtDaoImpl.populateDto. */
public class RcRemoteKeyExt {
	private int remoteKeyId;
	private int tag;
	private String value;

	public void setRemoteKeyId(int remoteKeyId) {
		this.remoteKeyId = remoteKeyId;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getTag() {
		return tag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
