/*
 * Stand-in: a business event as a subscriber receives it: its source (JSON text) and variables
 * (text, may be null).
 */
package kd.bos.bec.model;

public class KDBizEvent {

    private final String source;
    private final String variables;

    public KDBizEvent(String source) {
        this(source, null);
    }

    public KDBizEvent(String source, String variables) {
        this.source = source;
        this.variables = variables;
    }

    public String getSource() {
        return source;
    }

    public String getVariables() {
        return variables;
    }

    @Override
    public String toString() {
        return "KDBizEvent{source=" + source + ", variables=" + variables + "}";
    }
}
