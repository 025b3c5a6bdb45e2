// Stand-in for JSR-120's javax.wireless.messaging.MessageConnection, written for this project:
// only the members SmsMessage calls. No connection implements it here.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
