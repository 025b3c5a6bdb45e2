// Stand-in for a phone's JSR-120 SMS service, written for this project (MicroEmulator has none).
// MicroEmulator's Connector opens "sms://<number>" through the class org.microemu.cldc.sms.Connection,
// so this is found under that name. It sends nothing: send checks the number (digits, an optional
// leading '+') and records each message, number and text, in sent and on standard output.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	/** Each message sent, as "number: text". */
	public static final Vector sent = new Vector();

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException {
		number = name.substring("sms://".length());
		return this;
	}

	public Message newMessage(String type) {
		if (!type.equals(TEXT_MESSAGE)) {
			throw new IllegalArgumentException("unsupported message type " + type);
		}
		return new Text();
	}

	public void send(Message message) throws IOException {
		if (!number.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("invalid number " + number);
		}
		String line = number + ": " + ((Text) message).text;
		sent.addElement(line);
		System.out.println("sms to " + line);
	}

	/**
	 * Sending still works after close here, whereas a JSR-120 connection throws IOException.
	 */
	public void close() {
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
