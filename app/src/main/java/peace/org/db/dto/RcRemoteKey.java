/*
 * Holds one RcRemoteKey row: int key and function ids, text remote, format, system and data codes,
 * and a pulse data blob. Only the key id, function id and pulse data can be read back, and
 * getPulseData decodes the blob again on every call instead of keeping the text.
 */
package peace.org.db.dto;

import peace.org.tools.EncryptionUtil;

/** One row of table RcRemoteKey; filled by RcRemoteKeyDaoImpl.populateDto. */
public class RcRemoteKey {
	private int remoteKeyId;
	private String remoteId;
	private int functionId;
	private String formatId;
	private String systemCode;
	private String dataCode;
	private byte[] pulseData;

	public void setRemoteKeyId(int remoteKeyId) {
		this.remoteKeyId = remoteKeyId;
	}

	public int getRemoteKeyId() {
		return remoteKeyId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public void setFunctionId(int functionId) {
		this.functionId = functionId;
	}

	public int getFunctionId() {
		return functionId;
	}

	public void setFormatId(String formatId) {
		this.formatId = formatId;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public void setDataCode(String dataCode) {
		this.dataCode = dataCode;
	}

	public void setPulseData(byte[] pulseData) {
		this.pulseData = pulseData;
	}

	/** The stored pulse_data blob, decrypted to its text ("t,t,t" timings or "HEX&HEX" frames). */
	public String getPulseData() throws Exception {
		// The byte[] overload of dec2Str is chosen here, which reads the blob as UTF-8 text; a
		// null blob makes that String constructor throw NullPointerException.
		return EncryptionUtil.dec2Str(pulseData);
	}
}
