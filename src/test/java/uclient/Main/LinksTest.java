package uclient.Main;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** sms\, web\ and call\ links (stubs/sessions/sms.txt and links.txt), each answered with 112. */
public class LinksTest {

	private static ClientCanvas show(Harness.Server server) throws Exception {
		final ClientCanvas canvas = Harness.start(server.port);
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen().getId() == 1);
		return canvas;
	}

	@Test
	public void smsLinkSendsTheTextAndAFailedSendAnswersItsError() throws Exception {
		Harness.Server server = new Harness.Server("sms.txt");
		ClientCanvas canvas = show(server);
		Harness.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		server.await("112 result \"sms\\+15550100\\Hello from the client\" \"\"");
		assertTrue(org.microemu.cldc.sms.Connection.sent.contains("+15550100: Hello from the client"));
		// then command 25 with a number the stand-in refuses
		server.await("112 result \"sms\\555-CALL\\Hi\" \"java.lang.IllegalArgumentException: invalid number 555-CALL\"");
	}

	@Test
	public void webAndCallLinksReachPlatformRequest() throws Exception {
		final Vector requests = new Vector();
		Message.addListener((level, title, text, throwable) -> requests.addElement(text));
		Harness.Server server = new Harness.Server("links.txt");
		ClientCanvas canvas = show(server);
		Harness.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		server.await("112 result \"web\\localhost/page\" \"\"");
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		server.await("112 result \"call\\+15550100\" \"\"");
		Harness.await(() -> requests.toString().contains("URL: http://localhost/page")
				&& requests.toString().contains("URL: tel:+15550100"));
	}
}
