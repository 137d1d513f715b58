import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and drives it the way the phone
 * does: Motorola key codes into keyPressed/keyReleased, and the screen painted into an offscreen
 * image while the text drawn on it is kept.
 */
public class GameHost {
  static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT1 = -21, SOFT2 = -22;

  /** A first start on a phone that holds no saved game and no score table. */
  static GameScreen fresh() throws Exception {
    if (Main.instance == null) {
      inHost(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"}));
      waitFor(() -> Main.instance != null && Main.instance.game != null && GameScreen.state == 3);
    } else {
      deleteStore("save");
      deleteStore("score");
      GameScreen.hasSave = false;
      restart();
    }
    return game();
  }

  /** Starts the game again over the record stores, as the host starts it through the ad SDK. */
  static GameScreen restart() throws Exception {
    GameScreen old = stop();
    Main.instance.constructorMainApp();
    Main.instance.startMainApp();
    waitFor(() -> GameScreen.state == 3 && game() != old && game().isShown());
    return game();
  }

  /** The host starts the MIDlet anew, as when the phone opens the game after it ended. */
  static GameScreen relaunch() throws Exception {
    // A new run of the MIDlet begins with its statics at their first values.
    VservManager.startMainApp = false;
    Main.isStartInstanceRunning = false;
    GameScreen.hasSave = false;
    final Main old = Main.instance;
    stop();
    inHost(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
    waitFor(() -> Main.instance != old && GameScreen.state == 3 && game().isShown());
    return game();
  }

  /** The host runs on a thread of its own, as it keeps running the MIDlet it started. */
  static void inHost(Runnable start) {
    Thread host = new Thread(start);
    host.setDaemon(true);
    host.start();
  }

  /** Ends the running game's loop: the statics it would still change are shared with the next. */
  static GameScreen stop() throws InterruptedException {
    GameScreen old = game();
    old.stopThread();
    Thread.sleep(2 * old.frameDelay);
    return old;
  }

  static GameScreen game() {
    return Main.instance.game;
  }

  static void deleteStore(String name) throws Exception {
    try {
      RecordStore.deleteRecordStore(GameScreen.storePrefix + name);
    } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
      // nothing saved yet
    }
  }

  static void press(int... keys) {
    for (int key : keys) {
      game().keyPressed(key);
      game().keyReleased(key);
    }
  }

  static void digit(int n) {
    press(Canvas.KEY_NUM0 + n);
  }

  /** New game with this character and level, up to the action grid. */
  static GameScreen play(int character, int level) throws Exception {
    GameScreen game = fresh();
    press(SELECT);
    for (int i = 0; i < character; i++) press(RIGHT);
    press(SELECT);
    for (int i = 0; i < level; i++) press(DOWN);
    press(SELECT);
    return game;
  }

  /** From the action grid: buys an item of a shop (0 to 3), leaving the step or result text up. */
  static void buy(int shop, int item) {
    press(UP, LEFT, LEFT);
    if (shop == 3) press(DOWN);
    for (int i = 0; i < shop % 3; i++) press(RIGHT);
    press(SELECT);
    for (int i = 0; i < item; i++) press(DOWN);
    press(SOFT1);
  }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
    }
    if (!done.getAsBoolean()) {
      throw new AssertionError("the game did not get there");
    }
  }

  /** Paints the screen the game is on and returns the lines of text drawn, one per line. */
  static String screen() {
    for (int tries = 0; tries < 50; tries++) {
      Recorder g = new Recorder(Image.createImage(176, 220).getGraphics());
      // The game's own loop paints too and clears the flag, so paint until this frame is drawn.
      GameScreen.needsRepaint = true;
      game().paint(g);
      if (g.painted) {
        return g.text.toString();
      }
    }
    throw new AssertionError("the screen was not painted");
  }

  /** Draws onto an image's Graphics and keeps every string drawn. */
  static class Recorder extends Graphics {
    final Graphics g;
    final StringBuffer text = new StringBuffer();
    boolean painted;

    Recorder(Graphics g) {
      this.g = g;
    }

    public void drawString(String s, int x, int y, int anchor) {
      g.drawString(s, x, y, anchor);
      // ShadowFont draws each string three times: keep it once.
      if (!text.toString().endsWith(s + "\n")) {
        text.append(s).append('\n');
      }
    }

    public void drawImage(Image img, int x, int y, int anchor) {
      if (img == null) {
        throw new AssertionError("a null image is drawn");
      }
      painted = true;
      g.drawImage(img, x, y, anchor);
    }

    public void setFont(Font font) { g.setFont(font); }
    public void setColor(int rgb) { g.setColor(rgb); }
    public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
    public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
    public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
  }
}
