/*
 * Holds one SpServiceProvider row: a text id, a short type, and text name, letter and pinyin
 * fields. Each setter stores its argument unchanged, and nothing here reads them back.
 */
package peace.org.db.dto;

/** One row of table SpServiceProvider; filled by SpServiceProviderDaoImpl.populateDto. */
public class SpServiceProvider {
	private String id;
	private short type;
	private String name;
	private String letter;
	private String pinyin;

	public void setId(String id) {
		this.id = id;
	}

	public void setType(short type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLetter(String letter) {
		this.letter = letter;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
