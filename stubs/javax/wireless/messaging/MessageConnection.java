// Stand-in for JSR-120's javax.wireless.messaging.MessageConnection, written for this project:
// only the members SmsMessage calls. stubs/org/microemu/cldc/sms/Connection implements it.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
