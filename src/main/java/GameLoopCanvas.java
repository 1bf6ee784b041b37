/*
 * Full-screen canvas with a fixed-rate loop. start launches a thread whose run calls update once
 * per frame, then yields until frameDelay milliseconds have passed since that frame began. Setting
 * stopped ends the loop at the next frame. paint and update are empty hooks for subclasses.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameLoopCanvas extends FullCanvas implements Runnable {

    public GameLoopCanvas() {
        frameDelay = 1000;
        stopped = true;
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    public void run() {
        do {
            if (stopped) {
                return;
            }
            long startTime = System.currentTimeMillis();
            update();
            do {
                // The wait is measured from the frame's start, so a slow update shortens the wait
                // instead of adding to it.
                if (System.currentTimeMillis() - startTime >= frameDelay) {
                    break;
                }
                Thread.yield();
            } while (true);
        } while (true);
    }

    public void start(int frameDelay) {
        this.frameDelay = frameDelay;
        stopped = false;
        loopThread = new Thread(this);
        loopThread.start();
    }
    private Thread loopThread;
    public int frameDelay;
    public boolean stopped;
}
