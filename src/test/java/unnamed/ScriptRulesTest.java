/*
 * Tests the script language through two helpers. run executes source in a new ScriptContext with a
 * UtilObject bound as util, then returns the context for reading variables. steps only parses the
 * source and counts the steps produced. The tests cover operators and literals, branches, loops
 * and functions, collections and random numbers, and how syntax errors and failing steps stop
 * parsing or a run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uclient.Main.Harness;
import uclient.Main.UMidlet;

/** The script language's rules, parsed by ScriptParser and run in a ScriptContext. */
public class ScriptRulesTest {

	private static ScriptContext run(String source) {
		ScriptContext context = new ScriptContext(1);
		// The arraysMapsAndVectors test relies on util for newMap, newVector and newRandom.
		context.setVariable("util", new UtilObject());
		context.execute(source);
		return context;
	}

	private static int steps(String source) {
		// A count of 0 means the parser returned no steps at all for the source.
		return new ScriptParser(source, new ScriptContext(1)).parse().length;
	}

	@Test
	public void operatorsGroupingAndLiterals() {
		ScriptContext c = run("a = 7; b = 2; d = a / b; m = a % b; g = (a + b) - 2; n = -a + 1; p = a - b * 2;"
				+ " h = 0x1F; t = a >= 7 && b != 7 || false; f = !(a < b) && a <= 6; s = 'x' + a + b;"
				+ " u = 'http://h/p'; k = 'else'; q = 'it\\'s'; // z = 1; me@host\n i = 5; // @\n i++; i--; i++;");
		// With a=7 and b=2, division truncates, 7/2 giving 3, and 7%2 gives 1.
		assertEquals(3, c.getVariable("d"));
		assertEquals(1, c.getVariable("m"));
		assertEquals(7, c.getVariable("g"));
		assertEquals(-6, c.getVariable("n"));
		// p = 7 - 2*2 = 3, so * binds tighter than -.
		assertEquals(3, c.getVariable("p"));
		assertEquals(31, c.getVariable("h"));
		// Boolean results are the shared UMidlet values, so they are compared by identity.
		assertSame(UMidlet.trueValue, c.getVariable("t"));
		assertSame(UMidlet.falseValue, c.getVariable("f"));
		// 'x' + 7 + 2 gives "x72", because once the left side is a string each + appends.
		assertEquals("x72", c.getVariable("s"));
		assertEquals("http://h/p", c.getVariable("u"));
		assertEquals("else", c.getVariable("k"));
		assertEquals("it's", c.getVariable("q"));
		// // hides z = 1 and me@host up to the newline, and i then goes 5, 6, 5, 6.
		assertNull(c.getVariable("z"));
		assertEquals(6, c.getVariable("i"));
	}

	@Test
	public void branchesLoopsAndFunctions() throws Exception {
		ScriptContext c = run("x = 2; if (x == 2) { a = 'then'; } else { a = 'else'; } if (x > 2) b = 1; else b = 2;"
				+ " s = 0; for (i = 0; i < 10; i++) { if (i == 4) { break; } s = s + i; }"
				+ " function fact(_n) { if (_n < 2) { return 1; } return _n * fact(_n - 1); }"
				+ " function sum(_a, _b) { _c = _a + _b; return _c; } function none() { }"
				+ " f = fact(x + 3); g = sum(sum(1, 2), x); e = none();");
		assertEquals("then", c.getVariable("a"));
		assertEquals(2, c.getVariable("b"));
		// s = 0+1+2+3 = 6 before break at i == 4, and i keeps 4 after the loop.
		assertEquals(6, c.getVariable("s"));
		assertEquals(4, c.getVariable("i"));
		// fact(2 + 3) recurses down to 1, giving 5! = 120.
		assertEquals(120, c.getVariable("f"));
		assertEquals(5, c.getVariable("g"));
		// a function without return gives the script null; a wrong argument count gives null
		assertSame(NullValue.INSTANCE, c.getVariable("e"));
		assertNull(c.execute("sum(1)"));
		// Functions defined in an earlier execute stay callable on the same context.
		assertEquals(120, c.execute("fact(5)"));
		// a page's steps, function definitions too, run again each time its screen shows
		ScriptContext page = new ScriptContext(1);
		page.setVariable("n", 0);
		page.setSteps(new ScriptParser("function one() { return 1; } n = n + one();", page).parse());
		page.start();
		// The test polls with Harness.await and does not expect n to be set as soon as start
		// returns.
		Harness.await(() -> Integer.valueOf(1).equals(page.getVariable("n")));
		page.start();
		// The second start gives 2 because the steps run again while n keeps its value from the
		// first run.
		Harness.await(() -> Integer.valueOf(2).equals(page.getVariable("n")));
	}

	@Test
	public void arraysMapsAndVectors() {
		ScriptContext c = run("a = [10, 20, 30]; a[0] = a[1] + a.length(); a.set(2, 'z'); b = a.get(2);"
				+ " m = util.newMap(); m.k = 5; m.put('j', 'v'); mk = m.k + m.get('j'); mn = m.get('none'); ms = m.size();"
				+ " v = util.newVector(); v.addElement(1); v.insertElementAt(2, 0); v0 = v.elementAt(0); va = v.toArray()[1];"
				+ " o = [5]; o0 = o[0] + o.length(); r = util.newRandom(); r.setSeed(3); rs = ''; for (i = 0; i < 10; i++) { rs = rs + r.next(2); }");
		// a[0] = a[1] + a.length() = 20 + 3 = 23.
		assertEquals(23, ((ArrayObject) c.getVariable("a")).items[0]);
		assertEquals("z", c.getVariable("b"));
		// Both m.k and put store entries, so mk = 5 + 'v' = "5v" and size is 2.
		assertEquals("5v", c.getVariable("mk"));
		assertSame(NullValue.INSTANCE, c.getVariable("mn"));
		assertEquals(2, c.getVariable("ms"));
		// insertElementAt(2, 0) puts 2 ahead of 1, so elementAt(0) is 2 and toArray()[1] is 1.
		assertEquals(2, c.getVariable("v0"));
		assertEquals(1, c.getVariable("va"));
		// [5] is a one-element array, so o0 = 5 + 1 = 6.
		assertEquals(6, c.getVariable("o0"));
		// small bounds do not just alternate
		String rs = (String) c.getVariable("rs");
		assertTrue(rs, rs.contains("00") || rs.contains("11"));
	}

	@Test
	public void syntaxErrorsRunNothingAndAFailingStepEndsTheRun() {
		// Each source has a valid a = 1 before its error, and the parser still returns no steps.
		assertEquals(0, steps("a = 1; if (; b = 2;"));
		assertEquals(0, steps("a = 1; b = (1 +;"));
		assertEquals(0, steps("a = 1; _local = 2;"));
		// an error found while scanning keeps what was scanned before it
		assertEquals(1, steps("a = 1; else { b = 2; }"));
		// a failing step (an unknown function, a null stored) ends the run
		ScriptContext c = new ScriptContext(1);
		assertThrows(IllegalStateException.class, () -> c.execute("a = 1; missing(); b = 2;"));
		assertThrows(NullPointerException.class, () -> c.execute("c = a[0]; b = 2;"));
		// The reused context keeps a from the first execute, and b stays null because neither run
		// reached b = 2.
		assertEquals(1, c.getVariable("a"));
		assertNull(c.getVariable("b"));
	}
}
