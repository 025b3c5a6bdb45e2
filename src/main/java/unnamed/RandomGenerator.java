package unnamed;

import uclient.Main.UMidlet;

public final class RandomGenerator implements NativeObject {
    /**
     * The 48-bit linear congruential state is seeded from the clock.
     */
    private long seed = System.currentTimeMillis();

    public final Object invoke(ScriptContext ctx, String methodName, ScriptExpr[] args) {
        if ("next".equals(methodName)) {
            if (args.length == 0) {
                // Keeps the high 31 of the 48 bits (the low ones repeat with short periods), and
                // the modulo maps MAX_VALUE to 0, giving 0..MAX_VALUE-1.
                return UMidlet.boxInt(((int) ((seed = (25214903917L * seed + 11L) & 0xffffffffffffL) >>> 17) & Integer.MAX_VALUE) % Integer.MAX_VALUE);
            }
            int bound = ((Integer) args[0].evaluate(ctx)).intValue();
            // The result is in 0..bound-1; a bound of 0 throws ArithmeticException.
            return UMidlet.boxInt(((int) ((seed = (25214903917L * seed + 11L) & 0xffffffffffffL) >>> 17) & Integer.MAX_VALUE) % bound);
        } else if ("setSeed".equals(methodName)) {
            long s = ((Integer) args[0].evaluate(ctx)).intValue();
            // Only int seeds are accepted; each is scrambled into 48 bits.
            seed = (s ^ 25214903917L) & 0xffffffffffffL;
            return NullValue.INSTANCE;
        }
        throw new IllegalArgumentException();
    }
}
