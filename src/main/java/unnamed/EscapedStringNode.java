/*
 * Stores the unescaped literal once, so evaluate and toString return that same text, and equals
 * and hashCode combine it with the superclass values.
 */
package unnamed;

/**
 * Literal node that turns each backslash-escaped quote, which ScriptParser keeps in the literal,
 * into a quote once, at construction.
 */
public final class EscapedStringNode
  extends ScriptExpr {
  private String text;

  public EscapedStringNode(String value) {
    super(37);

    String escapeWith = "'";
    String escapeChar = "\\'";

      String source = value;
      StringBuffer result = new StringBuffer();

      // A null value yields an empty string; the other three checks always pass for the fixed pair
      // above.
      if (source != null && escapeChar != null && escapeChar.length() > 0 && escapeWith != null) {
	  int curPos = 0;
	  int tmpPos = source.indexOf(escapeChar, 0);
	  final int shift = escapeChar.length();
	  int end = source.length();

	  if (tmpPos != -1) {
	      // если есть escapeChar
	      while (tmpPos != -1)
	      {
		  if (curPos != tmpPos) {
		      result.append(source.substring(curPos, tmpPos));
		  }

		  result.append(escapeWith);

		  // Scanning resumes after the two-character sequence; e.g. a\'b appends a, then a quote,
		  // then resumes at index 3 and appends b.
		  curPos = tmpPos + shift;
		  tmpPos = curPos > end ? -1 : source.indexOf(escapeChar, curPos);
	      }

	      // Text after the last escape is kept; curPos equals end when the input ends in an
	      // escape, and then nothing is added.
	      if (curPos < end) {
		  result.append(source.substring(curPos));
	      }
	  } else {
	      // если нет escapeChar
	      result.append(source);
	  }
      }


    this.text = result.toString();
  }

  public final Object evaluate(ScriptContext sc) {
    return this.text;
  }

  public final boolean equals(Object otherObj) {
    if (this == otherObj) {
      return true;
    }
    if (otherObj == null || getClass() != otherObj.getClass()) {
      return false;
    }
    if (!super.equals(otherObj)) {
      return false;
    }

    EscapedStringNode others = (EscapedStringNode) otherObj;

    return !this.text.equals(others.text) ? false : true;
  }

  public final int hashCode() {
    int hash = super.hashCode();
    hash = hash * 31 + this.text.hashCode();
    return hash;
  }

  public final String toString() {
    return this.text;
  }
}
