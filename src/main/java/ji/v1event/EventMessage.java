package ji.v1event;

/**
 * Event passed between the viewer and its page scripts: a type, for link events (type 49) a link
 * type with up to four values, a detail and a qualifier, and the arguments of script commands
 * (script, JSON argument, target, key, position, file). The viewer answers through setStatus and
 * setText, or later through the event's callback.
 */
public class EventMessage {

    /** Receives the answer to an event that was sent with a callback. */
    public interface EventCallback {
        public void handleEvent(Object data);
    }

    private String description;
    private int type;
    private int linkType;
    private String primaryValue;
    private String secondaryValue;
    private String thirdValue;
    private String fourthValue;
    private String detail;
    private String detailExtra;
    private String qualifier;
    private Object payload;
    private EventCallback callback;
    private String script;
    private String jsonArg;
    private String targetType;
    private int intParam;
    private boolean newWindow;
    private boolean localEvent;
    private char keyChar;
    private int x;
    private int y;
    private int z;
    private int rotation;
    private String file;
    private int status;
    private String text;

    public EventMessage() {
    }

    /** An event of the document for the host: the values the host reads back with the getters. */
    public EventMessage(int type, String description, String primaryValue, String secondaryValue, int intParam, int x, int y,
            Object payload) {
        this.type = type;
        this.description = description;
        this.primaryValue = primaryValue;
        this.secondaryValue = secondaryValue;
        this.intParam = intParam;
        this.x = x;
        this.y = y;
        this.payload = payload;
    }

    /** An event whose payload is the given property tree; its text is the tree's text. */
    public static EventMessage wrap(Object propertyTree) {
        EventMessage message = new EventMessage();
        message.payload = propertyTree;
        return message;
    }

    /** The event's id: its type. */
    public int getId() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public int getLinkType() {
        return linkType;
    }

    public String getPrimaryValue() {
        return primaryValue;
    }

    public String getSecondaryValue() {
        return secondaryValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public String getFourthValue() {
        return fourthValue;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetailExtra() {
        return detailExtra;
    }

    public String getQualifier() {
        return qualifier;
    }

    public Object getPayload() {
        return payload;
    }

    public EventCallback getCallback() {
        return callback;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getJsonArg() {
        return jsonArg;
    }

    public String getTargetType() {
        return targetType;
    }

    public int getIntParam() {
        return intParam;
    }

    public boolean isNewWindow() {
        return newWindow;
    }

    /** True for an event raised inside the viewer rather than by a page script. */
    public boolean isLocalEvent() {
        return localEvent;
    }

    public char getKeyChar() {
        return keyChar;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public int getRotation() {
        return rotation;
    }

    public String getFile() {
        return file;
    }

    /** What a click (events 7, 8) hit: the target's kind ("image" for the page), the document, its rotation and zoom. */
    public void setTarget(String targetType, String file, int rotation, int z) {
        this.targetType = targetType;
        this.file = file;
        this.rotation = rotation;
        this.z = z;
    }

    /** The status of the viewer's answer. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** The text of the viewer's answer. */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        if (payload != null && type == 0) {
            return String.valueOf(payload);
        }
        return "jiEventMessage(" + type + "/" + status + ", " + text + ")";
    }
}
