/*
 * Holds one RcRemoteController row: a text remote id, an int frequency, a short type and a byte
 * array param. Setters store values as given and getters return them; getParam returns the stored
 * array itself, so writes into it change this object.
 */
package peace.org.db.dto;

/** One row of table RcRemoteController; filled by RcRemoteControllerDaoImpl.populateDto. */
public class RcRemoteController {
	private String remoteId;
	private int frequency;
	private short type;
	private byte[] param;

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getType() {
		return type;
	}

	public void setParam(byte[] param) {
		this.param = param;
	}

	public byte[] getParam() {
		return param;
	}
}
