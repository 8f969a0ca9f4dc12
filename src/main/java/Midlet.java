import javax.microedition.midlet.MIDlet;

/**
 * The start: the host creates this MIDlet and calls startApp, which runs the game loop of a
 * MainCanvas on its own thread. Exit ends that loop, which calls destroyApp to close the program.
 */
public final class Midlet extends MIDlet {
    protected void startApp() {
        // This keeps a second game loop from starting when the host calls startApp again.
        if (!MainCanvas.isRunning()) {
            new Thread(new MainCanvas(this)).start();
        }
    }

    protected void pauseApp() {
        // The canvas pauses itself through hideNotify.
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.stopRunning();
        notifyDestroyed();
    }
}
