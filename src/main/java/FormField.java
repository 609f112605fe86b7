import javax.microedition.lcdui.TextField;

/**
 * A field of a launcher form: the parameter name it is sent under and the text typed in it.
 */
public final class FormField extends TextField {

    private final String name;

    public FormField(String name, String label, String value, int constraints) {
        super(label, value, 256, constraints);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return getString();
    }
}
