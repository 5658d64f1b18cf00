/*
 * Checks that GetVersionCode.main prints exactly the version string. It swaps System.out for a
 * buffer and restores it in finally, even if main throws.
 */
package air.net.roseverte.usodama.ja;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest
{
	@Test
	public void printsTheVersion()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try { GetVersionCode.main(new String[0]); } finally { System.setOut(out); }
		assertEquals("1.0.5", printed.toString().trim());
	}
}
