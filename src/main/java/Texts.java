/**
 * The launcher's labels.
 */
final class Texts {
    /**
     * Launcher shows these labels on its form, its menu and its status lines.
     */
    static final String menuTitle = "Twin Spin";
    static final String start = "Start";
    static final String login = "Login";
    static final String community = "Community";
    static final String help = "Help";
    static final String exit = "Exit";
    static final String back = "Back";
    static final String submit = "Submit";
    static final String user = "User";
    static final String password = "Password";
    static final String pleaseWait = "Please wait.";
    /**
     * showError appends the exception message right after this prefix, so the trailing space
     * separates them.
     */
    static final String error = "Error: ";
}
