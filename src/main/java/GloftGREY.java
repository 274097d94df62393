import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas once, which shows itself and starts the frame loop.
 */
public class GloftGREY extends MIDlet {
    public static GloftGREY instance;
    public static MIDlet midlet;
    public static Display display;
    /** Cleared once by the canvas's first frame. */
    public static Graphics graphics;

    private static GameCanvas canvas;

    protected void startApp() {
        // Only the first start builds everything; a start after pauseApp just resumes the canvas.
        if (canvas == null) {
            instance = this;
            midlet = this;
            display = Display.getDisplay(this);
            graphics = Image.createImage(240, 320).getGraphics();
            // The midlet is attached before the canvas is built, because constructing the canvas
            // shows it and starts the loop.
            GameCanvas.attachMidlet(this);
            canvas = new GameCanvas();
        } else {
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * Opens the link that the canvas left before state 99 (the promotion's target, or URL-IGE),
     * then ends.
     */
    public void destroyApp(boolean unconditional) {
        // platformName wins over statusText; with both null no request is made.
        String link = GameCanvas.platformName != null ? GameCanvas.platformName : GameCanvas.statusText;
        if (link != null) {
            try {
                // A failed request is ignored so notifyDestroyed still runs.
                platformRequest(link);
            } catch (Exception e) {
            }
        }
        notifyDestroyed();
    }
}
