/*
 * Runs a set of script actions against an owning context on its own thread, either once after a
 * delay or repeatedly at a fixed period until stopped. Scripts control it through invoke, and the
 * running flag is read and written through synchronized methods so other threads can stop it.
 */
package unnamed;

public final class DelayedTask implements Runnable, NativeObject {
	private ScriptContext owner;
	private ScriptExpr[] actions;
	private boolean repeating;
	private int delay;
	private boolean running = true;
	private long startTime;
	private int extraTime = 0;

	public DelayedTask (ScriptContext context, ScriptExpr[] actions) {
		this (context, actions, false, 0);
	}
	
	public DelayedTask (ScriptContext owner, ScriptExpr[] actions, boolean repeating, int delay) {
		this.owner = owner;
		this.actions = actions;
		this.repeating = repeating;
		this.delay = delay;
	}
	
	public final void start() {
		new Thread (this).start();
	}
	
	public final synchronized void stop() {
		running = false;
	}
	
	private synchronized boolean isRunning() {
		return running;
	}
	
	public final Object invoke (ScriptContext context, String key, ScriptExpr[] params) {
		if ("stop".equals (key)) {
			stop();
			return null;
		} else if ("setDelay".equals (key)) {
			delay = ((Integer)params [0].evaluate (context)).intValue();
			return null;
		} else if ("getExtraTime".equals (key)) {
			return new Integer (extraTime);
		} else throw new IllegalArgumentException();
	}

	public final void run() {
		try {
			if (repeating) {
				while (isRunning()) {
					startTime = System.currentTimeMillis();
					for (int i = 0; i < actions.length; ++i) {
						actions [i].evaluate (owner);
					}
					// Turns startTime into the time left in the period: with delay 100 and actions
					// taking 30 ms it becomes 70 and the thread sleeps 70 ms; taking 130 ms gives
					// -30 and the next round starts at once.
					startTime += delay - System.currentTimeMillis();
					extraTime = (int) startTime;
					if (startTime > 0) {
						Thread.sleep (startTime);
					}
				}
			} else {
				Thread.sleep (delay);
				// A stop that arrives during the sleep cancels the single run.
				if (isRunning()) {
					for (int i = 0; i < actions.length; ++i) {
						actions [i].evaluate (owner);
					}
				}
			}
		} catch (java.lang.InterruptedException e) {
			// ignore
		} catch (Exception e) {
			// A failing action ends the task; it is reported like a failing call.
			e.printStackTrace();
		}
	}
}
