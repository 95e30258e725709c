/*
 * Holds one RcFunctions row, an int id and a text name; each has a setter that stores the value
 * unchanged and a getter that returns it.
 */
package peace.org.db.dto;

/** One row of table RcFunctions; filled by RcFunctionsDaoImpl.populateDto. */
public class RcFunctions {
	private int functionId;
	private String functionName;

	public void setFunctionId(int functionId) {
		this.functionId = functionId;
	}

	public int getFunctionId() {
		return functionId;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionName() {
		return functionName;
	}
}
