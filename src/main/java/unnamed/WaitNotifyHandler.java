/*
 * Lets scripts block and wake each other through this object's monitor. wait blocks the calling
 * thread until another script calls notify or notifyAll on the same instance. When an argument is
 * given, the wait also ends after that many milliseconds, and 0 means no time limit. An interrupt
 * is printed and the call still returns null.
 */
package unnamed;

public final class WaitNotifyHandler implements NativeObject {
    public final Object invoke(final ScriptContext scriptContext, final String s, final ScriptExpr[] array) {
        if ("wait".equals(s)) {
            try {
                if (array.length == 0) {
                    synchronized (this) {
                        this.wait();
                    }
                }
                else {
                    synchronized (this) {
                        // The timeout comes from the first argument, taken as milliseconds.
                        this.wait((int)array[0].evaluate(scriptContext));
                    }
                }
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            return null;
        }
        if ("notify".equals(s)) {
            synchronized (this) {
                this.notify();
            }
            return null;
        }
        if ("notifyAll".equals(s)) {
            synchronized (this) {
                this.notifyAll();
            }
            return null;
        }
        throw new IllegalArgumentException();
    }
}
