/**
 * One item of the launcher menu: its label and the action the launcher runs for it.
 */
public final class MenuCommand {

    private final String label;
    private final String action;

    public MenuCommand(String label, String action) {
        this.label = label;
        this.action = action;
    }

    public String getLabel() {
        return label;
    }

    public String getAction() {
        return action;
    }
}
