// Stand-in for JSR-120's javax.wireless.messaging.Message, written for this project: only the
// type SmsMessage needs.
package javax.wireless.messaging;

public interface Message {
}
