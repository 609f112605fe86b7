/**
 * Lifecycle hooks for one command slot: startup, registering its command, and reporting errors.
 */
interface CommandSlot {
   void onStart();

   void addCommand();

   void handleError(Exception e);
}
