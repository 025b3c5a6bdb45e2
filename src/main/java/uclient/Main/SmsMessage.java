package uclient.Main;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A text message from a `sms\number\text\successText\failureText` link; send() sends it
 * (blocking) and the worker then shows successText or failureText.
 */
public final class SmsMessage {

	private String address;
	private String text;
	public String successText;
	public String failureText;
	/**
	 * Empty until a send fails; it then holds that exception's text.
	 */
	private String errorText = "";

	public SmsMessage(String address, String text, String successText, String failureText) {
		this.address = address;
		this.text = text;
		this.successText = successText;
		this.failureText = failureText;
	}

	/**
	 * Sends the message; on failure keeps the exception's text for getErrorText.
	 */
	public final boolean send() {
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + address);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			conn.send(message);
			return true;
		} catch (Exception e) {
			errorText = e.toString();
			return false;
		} finally {
			// conn stays null when Connector.open throws, so only an opened connection is closed.
			// A failing close is ignored so it cannot change the returned result.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public final String getAddress() {
		return address;
	}

	/**
	 * The second part of the link; it is sent back with the number as the key of the result.
	 */
	public final String getText() {
		return text;
	}

	public final String getErrorText() {
		return errorText;
	}
}
