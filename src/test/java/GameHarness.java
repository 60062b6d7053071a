import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Pool2 in MicroEmulator with no display, as the host does, then stops the canvas's own
 * loop so a test drives the frames itself: keyPressed/keyReleased and paint, one frame at a time.
 * All game state is static, so each test class runs in a JVM of its own (see pom.xml).
 */
public abstract class GameHarness
{
    // key codes of the device descriptor
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static Pool2 midlet;
    static GameMidlet canvas;
    static Graphics graphics;

    static void boot(String... more) throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        String[] args = {"--device", "device/pool.xml", "--rms", "memory", "--appclassloader", "system", "Pool2"};
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        Headless.main(all);
        midlet = (Pool2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        stopLoop();
        graphics = Image.createImage(240, 300).getGraphics();
    }

    /** Ends the canvas thread; run() leaves its loop after the pass under way. */
    static void stopLoop() throws Exception
    {
        // the host shows the canvas asynchronously, and showNotify starts the loop again
        Thread.sleep(300);
        for (Thread t; (t = (Thread) get(GameMidlet.class, "gameThread")) != null; Thread.sleep(100))
        {
            canvas.stop();
            t.join(2000);
        }
    }

    /** Runs the splash screens to their end without waiting 2.5 s for each. */
    static void skipSplash()
    {
        for (int i = 0; i < 10 && GameMidlet.state == 0; i++)
        {
            GameMidlet.startTime = (int) System.currentTimeMillis() - 3000;
            frame();
        }
    }

    static void frame()
    {
        canvas.paint(graphics);
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
            frame();
    }

    /** A press held for one frame, then released, and a few frames to let a page change settle. */
    static void press(int code)
    {
        canvas.keyPressed(code);
        frame();
        canvas.keyReleased(code);
        frames(3);
    }

    static void press(int code, int times)
    {
        for (int i = 0; i < times; i++)
            press(code);
    }

    /** Paints until the state is reached or the frame budget runs out. */
    static boolean runUntilState(int state, int maxFrames)
    {
        for (int i = 0; i < maxFrames && GameMidlet.state != state; i++)
            frame();
        return GameMidlet.state == state;
    }

    static Object get(Class c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(Class c, String name) throws Exception
    {
        return ((Number) get(c, name)).intValue();
    }

    static int element(Class c, String name, int... index) throws Exception
    {
        Object o = get(c, name);
        for (int i : index)
            o = Array.get(o, i);
        return ((Number) o).intValue();
    }

    static void set(Class c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
