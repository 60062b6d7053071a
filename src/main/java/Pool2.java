/*
 * Creates the game canvas when the MIDlet is built, then shows and starts it in startApp. pauseApp
 * only flags the canvas paused and sets its menu's redraw value. destroyApp closes the canvas's
 * sound and unloads its menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Pool2 extends MIDlet
{
    public GameMidlet gameCanvas;
    public Display display;
    
    public Pool2()
    {
        System.gc();
        
        gameCanvas = new GameMidlet(this);
    }
    
    /**
     * The platform calls startApp again on each resume, so the canvas is made current and started
     * every time.
     */
    public void startApp()
    {
        display = Display.getDisplay(this);

        if(gameCanvas != null)
        {
            display.setCurrent(gameCanvas);
            
            gameCanvas.start();
        }
    }
    
    public void pauseApp()
    {
        if(gameCanvas != null)
        {
            gameCanvas.paused = true;
            
            if(gameCanvas.menu != null)
                gameCanvas.menu.redraw = 10;
        }
    }

    /**
     * Each member is null-checked first, since destroy may run before either was created.
     */
    public void destroyApp(boolean unconditional)
    {

        if(gameCanvas != null)
        {
            if(gameCanvas.sound != null)
                gameCanvas.sound.closeAll();
        }

        if(gameCanvas != null)
        {
            if(gameCanvas.menu != null)
                gameCanvas.menu.unload();
        }        
    }
}
