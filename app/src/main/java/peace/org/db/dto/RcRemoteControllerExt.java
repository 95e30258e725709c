/*
 * Holds one RcRemoteControllerExt row: an int remote id, an int tag and a text value. Tag and
 * value have getters; the remote id can only be set.
 */
package peace.org.db.dto;

/** One row of table RcRemoteControllerExt; filled by RcRemoteControllerExtDaoImpl.populateDto. */
public class RcRemoteControllerExt {
	private int remoteId;
	private int tag;
	private String value;

	public void setRemoteId(int remoteId) {
		this.remoteId = remoteId;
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
