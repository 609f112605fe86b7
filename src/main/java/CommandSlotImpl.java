import javax.microedition.lcdui.Command;

/**
 * Binds one command to a Launcher and forwards errors to it. onStart does nothing.
 */
final class CommandSlotImpl implements CommandSlot {
   private final Launcher form;
   private final Command command;

   public CommandSlotImpl(Launcher form, Command command) {
      this.form = form;
      this.command = command;
   }

   public final void addCommand() {
      this.form.addCommand(this.command);
   }

   public final void onStart() {
   }

   public final void handleError(Exception e) {
      this.form.handleError(e);
   }
}
