/*
 * Script object holding a Date and its creation time; getTime and setTime read and set the date,
 * timeFrom measures milliseconds since creation.
 */
package unnamed;

import java.util.Date;

public final class TimeObject
  implements NativeObject {
  private Date date;
  private long startMillis;

  public TimeObject() {
    this.date = new Date();
    this.startMillis = System.currentTimeMillis();
  }

  public final String toString() {
    return this.date.toString();
  }

  public final Object invoke(ScriptContext sc, String methodName, ScriptExpr[] args) {
    if ("getTime".equals(methodName)) {
      // The millisecond value is cast to int, keeping only its low 32 bits; setTime likewise takes
      // an int.
      return new Integer((int) this.date.getTime());
    } else if ("setTime".equals(methodName)) {
      this.date.setTime(((Integer) args[0].evaluate(sc)).intValue());
      return NullValue.INSTANCE;
    } else if ("timeFrom".equals(methodName)) {
      return new Integer((int) (System.currentTimeMillis() - this.startMillis));
    } else {
      throw new IllegalArgumentException();
    }
  }
}
