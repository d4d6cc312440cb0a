import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game thread object and starts it; every startApp
 * shows the canvas through AppFlow.showMainCanvas, which resumes the game after the first call.
 */
public final class Buzz extends MIDlet {
    public static Buzz midlet;
    public static AppFlow game;

    protected void startApp() {
        if (game == null) {
            midlet = this;
            game = new AppFlow();
            new Thread(game).start();
        }
        AppFlow.showMainCanvas();
    }

    protected void pauseApp() {
        AppFlow.pauseGame();
    }

    /**
     * Ends the game loop; AppFlow.exitGame calls this before notifyDestroyed.
     */
    protected void destroyApp(boolean unconditional) {
        AppFlow.quit = true;
    }
}
