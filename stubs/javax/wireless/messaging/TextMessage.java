// Stand-in for JSR-120's javax.wireless.messaging.TextMessage, written for this project: only the
// member SmsMessage calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
