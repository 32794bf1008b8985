/*
 * Carries one user message between nodes as a Serializable value: the sender's host text, an
 * alias, the text, and an optional attachment name with its bytes. The creation time in epoch
 * milliseconds is taken when the object is built on the sending node. Deserialization restores it
 * from the stream, so it travels unchanged.
 */
package tardis.app.data;

import java.io.Serializable;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import application.StatisticsController;

/**
 * A text message of a user, with an optional file attachment, as it crosses the swarm.
 */
public class UserMessage implements Serializable {

    /**
     * Nodes must agree on this value, or deserializing each other's messages fails.
     */
    private static final long serialVersionUID = 1L;

    private final long timestamp = System.currentTimeMillis();
    private final String sender;
    private final String alias;
    private final String message;
    private final String attachmentName;
    /**
     * Null means no attachment; hasAttachment and getAttachSize test this array, not the name.
     */
    private final byte[] attach;

    public UserMessage(String sender, String alias, String message) {
        this(sender, alias, message, null, null);
    }

    public UserMessage(String sender, String alias, String message, String attachmentName, byte[] attach) {
        this.sender = sender;
        this.alias = alias;
        this.message = message;
        this.attachmentName = attachmentName;
        this.attach = attach;
    }

    public String getTimeStampRepresentation() {
        // Uses the zone of the machine that formats, so two nodes can show different text for one
        // message.
        return DateTimeFormatter.ofPattern(StatisticsController.PATTERN_FORMAT).withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(timestamp));
    }

    public String getSender() {
        return sender;
    }

    public String getAlias() {
        return alias;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @param max the most characters to return.
     * @return the start of the message, at most max characters long.
     */
    public String getMessage(int max) {
        // Example: "hello swarm" with max 5 gives "hello"; a max at or above the length gives the
        // whole text. A negative max makes substring throw.
        return message.length() > max ? message.substring(0, max) : message;
    }

    public boolean hasAttachment() {
        return attach != null;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public byte[] getAttach() {
        // Returns the array itself, so a caller's changes show in this message.
        return attach;
    }

    public int getAttachSize() {
        return attach == null ? 0 : attach.length;
    }
}
