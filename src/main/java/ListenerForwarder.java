/**
 * Passes each callback to the Launcher first and then to the chained listener, if there is one.
 * Without a chained listener, the screen's showError reports the error.
 */
final class ListenerForwarder implements CommandSlot
{
    private final Launcher mainHandler;
    private final CommandSlot chainedListener;

    public ListenerForwarder(Launcher screen, CommandSlot next)
    {
        mainHandler = screen;
        chainedListener = next;
    }

    public final void addCommand()
    {
        mainHandler.onTaskFinished();
        if (chainedListener != null)
            chainedListener.addCommand();
    }

    public final void handleError(Exception e)
    {
        mainHandler.onTaskFinished();
        if (chainedListener != null)
        {
            chainedListener.handleError(e);
            return;
        }
        mainHandler.showError(e);
    }

    public final void onStart()
    {
        mainHandler.onTaskStarted();
        if (chainedListener != null)
            chainedListener.onStart();
    }
}
