/*
 * MIDlet entry point. The first startApp shows the splash screen, whose thread later calls
 * rebuildScreen and restoreState to install a fresh GameCanvas. Later startApp calls, such as
 * after a pause, go to onResume instead.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MoApp extends MIDlet {
    private Display display;
	private GameCanvas gameCanvas;
    boolean started;
    boolean paused;
	public static int startCount = 0;

    protected void startApp() {
		// startCount is static, so the splash appears only on the first start while the class
		// stays loaded.
		if (startCount == 0) {
			new SplashCanvas(this).startThread();
			startCount++;
		}else {
			onResume();
		}

    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
    }

    public void exitApp() {
        destroyApp(false);
    }

    public void initScreen() {
        started = false;
        gameCanvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }
    public void onResume() {

    }
    public void rebuildScreen() {
        initScreen();
    }

    public void restoreState() {
        onResume();
    }
}
