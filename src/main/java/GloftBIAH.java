/*
 * MIDlet entry point that creates one GameCanvas on the first startApp, keeps it in a static field
 * across pause and resume, and clears it on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBIAH extends MIDlet {
    private static GameCanvas controller;
    private static long instanceId;

    static {
        GloftBIAH.instanceId = 2306987691549659413L;
    }
    
    public GloftBIAH() {
        ++GloftBIAH.instanceId;
    }
    
    public void pauseApp() {
        this.notifyPaused();
    }
    
    public void startApp() {
        if (GloftBIAH.controller == null) {
            GloftBIAH.controller = new GameCanvas(this);
        }
    }
    
    public void destroyApp(final boolean b) {
        this.notifyDestroyed();
        GloftBIAH.controller = null;
    }
}
