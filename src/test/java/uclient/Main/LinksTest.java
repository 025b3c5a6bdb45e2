package uclient.Main;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

import unnamed.SessionRun;

/** sms\, web\ and call\ links (stubs/sessions/sms.txt and links.txt), each answered with 112. */
public class LinksTest {

	@Test
	public void smsLinkSendsTheTextAndAFailedSendAnswersItsError() throws Exception {
		SessionRun run = new SessionRun("sms.txt", 1);
		run.key(Canvas.FIRE);
		run.await("112 result \"sms\\+15550100\\Hello from the client\" \"\"");
		// MicroEmulator's SMS connection records each sent message as "number: text".
		assertTrue(org.microemu.cldc.sms.Connection.sent.contains("+15550100: Hello from the client"));
		// then command 25 with a number the stand-in refuses
		run.await("112 result \"sms\\555-CALL\\Hi\" \"java.lang.IllegalArgumentException: invalid number 555-CALL\"");
	}

	@Test
	public void webAndCallLinksReachPlatformRequest() throws Exception {
		final Vector requests = new Vector();
		// Collects the text of every message MicroEmulator raises; platform requests show up there
		// as "URL: " lines.
		Message.addListener((level, title, text, throwable) -> requests.addElement(text));
		SessionRun run = new SessionRun("links.txt", 1);
		run.key(Canvas.FIRE);
		run.await("112 result \"web\\localhost/page\" \"\"");
		// DOWN moves the focus from the web link to the call link.
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE);
		run.await("112 result \"call\\+15550100\" \"\"");
		// The web link's address becomes an http URL and the call link's number a tel URL.
		Harness.await(() -> requests.toString().contains("URL: http://localhost/page")
				&& requests.toString().contains("URL: tel:+15550100"));
	}
}
