/**
 * Runs doWork, which is empty here and can be overridden by subclasses, between the optional
 * listener's onStart and addCommand calls. Any Exception thrown by these steps goes to the
 * listener's handleError, and is dropped when there is no listener.
 */
class BackgroundTask implements Runnable {

    protected final Launcher host;
    private CommandSlot listener;

    public BackgroundTask(Launcher host) {
        this.host = host;
    }

    public final void run() {
        try {
            if (listener != null) {
                listener.onStart();
            }
            doWork();
            if (listener != null) {
                listener.addCommand();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.handleError(e);
            }
        }
    }

    protected void doWork() {
    }

    public final void setListener(CommandSlot listener) {
        this.listener = listener;
    }
}
