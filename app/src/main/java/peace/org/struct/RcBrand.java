package peace.org.struct;

/** A brand of one device type, its names merged from the library's languages. */
public class RcBrand {
	public int brandId;
	public String localName;
	public String englishName;
	public String initial;
}
