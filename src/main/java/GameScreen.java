/*
 * Runs a full-screen MIDP game canvas: a frame thread calls update and repaint about every 66 ms,
 * while each key press becomes a one-bit mask that keyPressed dispatches on state and subState.
 * State 1 is a timed splash, state 3 hands keys and painting to MenuScreen, and state 4 walks
 * through sub-states: character and level choice, a six-cell action grid, shop lists, outcome
 * texts, a tapping meter and a high-score check. Texts and shop tables are read in sequence from
 * two resource files, and the session is kept in one record-store record. Word-wrap offsets from
 * setList reach drawWrapped through shared static fields, so a text must be passed to setList
 * before it is drawn. Paint draws only while needsRepaint is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
  // --- State ---
  public Main app;
  /**
   * Frame thread handle; run loops only while this field still refers to the running thread, so
   * setting it to null ends the loop after the current frame.
   */
  private volatile Thread thread = null;
  public int keyMask;          // flag of the key currently held down (0 when released)
  /**
   * Target milliseconds per frame; run sleeps for whatever part of it update and painting did not
   * use.
   */
  public int frameDelay = 66;
  /**
   * True when the platform double-buffers the canvas; otherwise paint renders into buffer and
   * copies it to the screen.
   */
  private boolean doubleBuffered;
  private Image buffer;
  private Graphics bufferGraphics;

  // --- Screen dimensions ---
  public static int width;
  /**
   * Fixed at 116 in the constructor rather than taken from the canvas; the offscreen buffer, clip
   * resets, panel layout and soft-key rows all use it.
   */
  public static int height;
  public static int halfWidth;
  /**
   * Set by input and update, cleared by paint; while it is false paint draws nothing and the last
   * frame stays on screen.
   */
  public static boolean needsRepaint = false;
  /**
   * Whether a game exists that can be continued; stored in and restored from the record store, and
   * set when the player leaves the grid with the back key.
   */
  public static boolean hasSave = false;
  /**
   * Taken at the start of each frame; update measures splash and meter time against it instead of
   * reading the clock again.
   */
  public static long frameStart;
  /**
   * Start time of the splash (set by setState(1)) and of the meter round (set by startMeter).
   */
  public long stateStart;
  /**
   * Top-level mode: 1 splash, 2 resource loading (replaced by 3 in the same call), 3 menu, 4 game.
   */
  public static int state = 0;
  /**
   * Game screen within state 4, from 1 to 16; keyPressed, update and drawScreen each switch on it.
   */
  public static int subState;
  public MenuScreen menuScreen;

  // --- Text resources ---
  public String footer, softRightAlt, softLeftAlt, softLeft, softRight;
  public String introText, prompt;
  public String[] characterNames, characterTexts, levelNames;
  /**
   * Per level [lower, upper] bounds from t2.dat; the payout draw uses both, and the upper bound
   * alone sets the starting total and the price of the special action.
   */
  public int[][] levelStats;
  public String[][] levelHints, stepTexts;
  public String[] shopNames1, shopNames2, shopNames3, shopNames4;
  public int[] shopCosts1, shopCosts2, shopCosts3, shopCosts4;
  public int[][] shopEffects1, shopEffects2, shopEffects3, shopEffects4;
  /**
   * levelBonus[character][row] is the starting lives and bonus for a row of three levels;
   * rewardValues[character][reward] is the meter payout at a full meter.
   */
  public int[][] levelBonus, rewardValues;
  public String[] rewardLabels, menuLabels;
  public String[] resultTexts, statLabels;
  public String scoreLabel;
  /**
   * Which resultTexts entry sub-state 16 shows: 0 when the total is too low for the special
   * action, 1 when its other conditions are not met, 2 after a failed purchase.
   */
  public int resultIndex;

  // --- Scrolling text / text layout ---
  public int[] lineBreaks = new int[255];
  /**
   * Line count and scroll position of the latest setList text, shared with drawWrapped and
   * scrollLines.
   */
  public static int lineCount;
  public static int firstLine;
  /**
   * visibleLines is the window height in lines; maxFirstLine is the largest firstLine that still
   * fills the window.
   */
  public int visibleLines, maxFirstLine;
  public boolean scrollingText;
  /**
   * Horizontal scrolling of the selected list item: textScroll counts skipped leading characters,
   * with negative values as a start delay, and maxTextScroll stays -1 until drawList finds the
   * offset at which the item fits.
   */
  public int maxTextScroll, textScroll;

  // --- List state ---
  public int listIndex, visibleItems;
  public String[] listItems;

  // --- Meter state (timing game) ---
  public int barScaleA, barScaleB;
  /**
   * Set by startMeter and cleared only when drawMeter sees the meter pass 100; it gates both tap
   * handling and the per-frame drain.
   */
  public boolean meterRunning;
  public long lastTapTime;
  public int meterValue;
  /**
   * Index into keyMasks of the key the next tap must be; it flips on every correct tap.
   */
  public int keyIndex;
  /**
   * Whole seconds since the meter started; drives the left bar and the 10-second limit.
   */
  public int elapsedSeconds;
  public int[] keyMasks = {0, 0};

  // --- Face animation ---
  public int faceIndex;
  public Image[] faces;

  // --- Tracking ---
  public byte[] slotCounters = null;

  // --- Images ---
  public Image splash;
  public Image background;
  public Image slotImage;
  public int menuCursor = 0;
  public static ShadowFont shadowFont = new ShadowFont();
  public SaveState saveState;
  public Image[] keyImages;
  public Image tileImage;
  public Image arrowImage;
  public Image itemImage;
  /**
   * Record store name prefix; saveGame and loadGame both append "save" to it.
   */
  public static String storePrefix = "sexsponsor";

  // ---- Layout constants ----
  public static int panelTop;
  public static int panelBottom;
  public int topPad = 4;
  public int iconX = 5;
  public int slotTop = 39;
  public static int panelHeight = 82;
  /**
   * Pixel width at which setList wraps text and beyond which the selected list item scrolls
   * sideways.
   */
  public static int listWidth = 126;
  public static int textLeft = 1;
  public int slotRowGap = 25;
  public int slotGap = 9;
  /**
   * Window heights in lines passed to setList for the various text and list screens.
   */
  public int shortLines = 2;
  public int menuLines = 3;
  public int textBoxLines = 5;
  public int rewardLines = 3;
  public int hintLines = 3;
  // Meter layout
  public int[] meterBars = {3, 116, 108, 8};
  public int meterHeight = 60;
  public int faceOffsetX = 10;
  public int faceY = 44;

  // =====================================================================
  // CONSTRUCTOR & INIT
  // =====================================================================

  public GameScreen(Main app) {
    this.app = app;
    setFullScreenMode(true);
    width = getWidth();
    // fixed play-area height
    height = 116;
    doubleBuffered = isDoubleBuffered();
    // The offscreen buffer exists only when the platform does not double-buffer; paint relies on
    // buffer being non-null exactly when doubleBuffered is false.
    if (!doubleBuffered) {
      buffer = Image.createImage(width, height);
      bufferGraphics = buffer.getGraphics();
    }
    // Centre column used for centred text, images and the scroll arrows.
    halfWidth = width / 2;
  }

  // =====================================================================
  // THREAD MANAGEMENT
  // =====================================================================

  private synchronized void startThread() {
    // Synchronized and guarded so that repeated showNotify calls never start a second loop.
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public final synchronized void stopThread() {
    // Clearing the handle is the only stop signal; run checks it at the top of every frame.
    thread = null;
  }

  // =====================================================================
  // INPUT HANDLING
  // =====================================================================

  private void handleKeyMask(int key) {
    // Turns a raw key code into the mask the handlers switch on. Digits 0 to 9 get bits 1 to 512;
    // the other listed codes fold into shared masks that the handlers treat as up 4096, down 8192,
    // left 16384, right 32768, confirm 1024 or 65536, and back 2048. An unlisted code leaves
    // keyMask as it was.
    switch (key) {
      case -22: keyMask = 2048; break;
      case -21: keyMask = 1024; break;
      case -20: keyMask = 65536; break;
      case -6: case 6: keyMask = 8192; break;
      case -5: case 5: keyMask = 32768; break;
      case -2: case 2: keyMask = 16384; break;
      case -1: case 1: keyMask = 4096; break;
      case 20: keyMask = 65536; break;
      case 21: keyMask = 1024; break;
      case 22: keyMask = 2048; break;
      case KEY_NUM0: keyMask = 1; break;
      case KEY_NUM1: keyMask = 2; break;
      case KEY_NUM2: keyMask = 4; break;
      case KEY_NUM3: keyMask = 8; break;
      case KEY_NUM4: keyMask = 16; break;
      case KEY_NUM5: keyMask = 32; break;
      case KEY_NUM6: keyMask = 64; break;
      case KEY_NUM7: keyMask = 128; break;
      case KEY_NUM8: keyMask = 256; break;
      case KEY_NUM9: keyMask = 512; break;
    }
  }

  public final void keyPressed(int key) {
    // The state handlers read keyMask, so the mapping has to run first.
    handleKeyMask(key);
    switch (state) {
      // Any key ends the splash before its three seconds are up.
      case 1: setState(2); break;
      case 2: break;
      case 3: menuScreen.handleKey(keyMask); break;
      case 4:
        switch (subState) {
          case 1:
            switch (keyMask) {
              case 16: case 16384:
                // Left steps to the previous character and rewraps its text; right stops at the
                // fifth character, index 4.
                if (saveState.character > 0) {
                  saveState.character--;
                  setList(characterTexts[saveState.character], listWidth, shortLines);
                }
                break;
              case 64: case 32768:
                if (saveState.character < 4) {
                  saveState.character++;
                  setList(characterTexts[saveState.character], listWidth, shortLines);
                }
                break;
              case 1024: case 65536:
                // Confirming releases every other portrait, so only the chosen character's image
                // stays loaded for the rest of the game.
                for (int i = 0; i < 5; i++) {
                  if (i != saveState.character) {
                    keyImages[i] = null;
                  }
                }
                setList(levelNames, menuLines);
                setSubState(2);
                break;
              case 2048:
                state = 3;
                break;
            }
            // Up and down scroll the character text; every key forces a redraw.
            scrollLines();
            needsRepaint = true;
            return;
          case 2:
            switch (keyMask) {
              case 1024: case 65536:
                // Levels come in rows of three: listIndex 7 gives levelRow 2, which picks the
                // character's starting value from levelBonus, and the level's upper bound becomes
                // the starting total.
                saveState.levelRow = listIndex / 3;
                saveState.levelIndex = listIndex;
                saveState.lives = levelBonus[saveState.character][saveState.levelRow];
                saveState.bonus = saveState.lives;
                saveState.total = levelStats[saveState.levelIndex][1];
                setSubState(3);
                break;
              case 2048:
                state = 3;
                break;
            }
            scrollList();
            needsRepaint = true;
            return;
          case 3:
            switch (keyMask) {
              // Cursor 0 to 2 is the top row and 3 to 5 the bottom row; up and down jump by 3
              // between rows, while left and right are clamped inside the current row.
              case 4: case 4096:
                if (menuCursor > 2) {
                  menuCursor -= 3;
                }
                break;
              case 16: case 16384:
                if (menuCursor <= 2) {
                  if (--menuCursor < 0) {
                    menuCursor = 0;
                  }
                } else {
                  if (--menuCursor < 3) {
                    menuCursor = 3;
                  }
                }
                break;
              case 64: case 32768:
                if (menuCursor <= 2) {
                  if (++menuCursor > 2) {
                    menuCursor = 2;
                  }
                } else {
                  if (++menuCursor > 5) {
                    menuCursor = 5;
                  }
                }
                break;
              case 256: case 8192:
                if (menuCursor <= 2) {
                  menuCursor += 3;
                }
                break;
              case 1024: case 65536:
                // Cursors 0 to 3 open a shop list together with its picture; 4 is the special
                // action and 5 the stats screen.
                switch (menuCursor) {
                  case 0:
                    loadItemImage(4);
                    setList(shopNames1, shortLines);
                    setSubState(4);
                    break;
                  case 1:
                    loadItemImage(5);
                    setList(shopNames2, shortLines);
                    setSubState(5);
                    break;
                  case 2:
                    loadItemImage(6);
                    setList(shopNames3, shortLines);
                    setSubState(6);
                    break;
                  case 3:
                    loadItemImage(7);
                    setList(shopNames4, shortLines);
                    setSubState(7);
                    break;
                  case 4:
                    // The special action needs more than a tenth of the level's upper bound in
                    // hand, because case 12 charges exactly that. It is offered only after at
                    // least 3 purchases and with bonus above 7.
                    if (saveState.total <= levelStats[saveState.levelIndex][1] / 10) {
                      resultIndex = 0;
                      setList(resultTexts[resultIndex], listWidth, hintLines);
                      setSubState(16);
                    } else if (saveState.purchases >= 3 && saveState.bonus > 7) {
                      loadItemImage(13);
                      setList(rewardLabels, rewardLines);
                      setSubState(12);
                    } else {
                      resultIndex = 1;
                      setList(resultTexts[resultIndex], listWidth, hintLines);
                      setSubState(16);
                    }
                    break;
                  case 5:
                    setSubState(15);
                    break;
                }
                break;
              case 2048:
                // Leaving the grid marks the game as continuable and resets the main menu
                // selection to its first item.
                hasSave = true;
                menuScreen.mainMenu.selected = 0;
                state = 3;
                break;
            }
            needsRepaint = true;
            return;
          case 4: case 5: case 6: case 7:
            switch (keyMask) {
              case 1024: case 65536:
                // Start of this shop's counters in slotCounters: 0 for shop1, count1 for shop3,
                // count1+count3 for shop2 and count1+count3+count2 for shop4.
                int slotOffset = 0;
                switch (subState) {
                  case 4:
                    saveState.step = shopEffects1[listIndex][saveState.character];
                    saveState.total -= shopCosts1[listIndex];
                    break;
                  case 5:
                    saveState.step = shopEffects2[listIndex][saveState.character];
                    saveState.total -= shopCosts2[listIndex];
                    slotOffset = shopNames1.length + shopNames3.length;
                    break;
                  case 6:
                    saveState.step = shopEffects3[listIndex][saveState.character];
                    saveState.total -= shopCosts3[listIndex];
                    slotOffset = shopNames1.length;
                    break;
                  case 7:
                    saveState.step = shopEffects4[listIndex][saveState.character];
                    saveState.total -= shopCosts4[listIndex];
                    slotOffset = shopNames1.length + shopNames3.length + shopNames2.length;
                    break;
                }
                // Both counters grow on failed purchases too; purchasesSincePayout drives the
                // payout in sub-state 8.
                saveState.purchasesSincePayout++;
                saveState.purchases++;
                // A counter at 0 or above gains 2, then decayCounters takes 1 from every counter,
                // a net +1 per purchase. Buying one item three times running goes 0, 1, 2, 3, and
                // 3 fails. A locked counter gains nothing and keeps failing until it decays: from
                // -4, three other purchases lift it to -1, and buying it then decays it to 0,
                // which succeeds.
                if (slotCounters[slotOffset + listIndex] >= 0) {
                  slotCounters[slotOffset + listIndex] += 2;
                }
                decayCounters();
                boolean failed = false;
                if (slotCounters[slotOffset + listIndex] == 3 || slotCounters[slotOffset + listIndex] < 0) {
                  failed = true;
                  // A failure restarts the lockout at -4, even for a counter that was already
                  // negative.
                  slotCounters[slotOffset + listIndex] = -4;
                }
                if (failed) {
                  // A failure costs the absolute effect from lives and 3 from bonus, with bonus
                  // never going below 1.
                  if (saveState.step < 0) {
                    saveState.step = -saveState.step;
                  }
                  saveState.lives -= saveState.step;
                  saveState.bonus -= 3;
                  if (saveState.bonus < 1) {
                    saveState.bonus = 1;
                  }
                  resultIndex = 2;
                  setList(resultTexts[resultIndex], listWidth, hintLines);
                  setSubState(16);
                } else {
                  // Success adds the effect to lives and averages it into bonus: bonus 8 with
                  // effect 4 becomes (8 + 4) / 2 = 6.
                  saveState.lives += saveState.step;
                  saveState.bonus += saveState.step;
                  saveState.bonus /= 2;
                  // The effect selects a band of step texts: 0 to 3 gives range 6, 4 to 7 gives 9,
                  // 8 to 10 gives 12, anything else 3. The text index is then drawn by
                  // randomInRange(range - 3, range), so effect 5 draws from (6, 9).
                  int range = 3;
                  if (saveState.step >= 0 && saveState.step <= 3) {
                    range = 6;
                  } else if (saveState.step >= 4 && saveState.step <= 7) {
                    range = 9;
                  } else if (saveState.step >= 8 && saveState.step <= 10) {
                    range = 12;
                  }
                  saveState.step = GameUtils.randomInRange(range - 3, range);
                  setList(stepTexts[saveState.character][saveState.step], listWidth, hintLines);
                  setSubState(8);
                }
                break;
              case 2048:
                setSubState(3);
                break;
            }
            scrollList();
            needsRepaint = true;
            return;
          case 8:
            switch (keyMask) {
              case 1024: case 65536:
                // Every fifth purchase since the last payout draws a score
                // step from the level's bounds; if the fifth failed, the next that succeeds draws
                // it. A step that is an exact multiple of 1000 is subtracted instead of added and
                // reveals the next level hint.
                if (saveState.purchasesSincePayout >= 5) {
                  saveState.purchasesSincePayout = 0;
                  int randomStep = GameUtils.randomInRange(levelStats[saveState.levelIndex][0], levelStats[saveState.levelIndex][1] + 1);
                  boolean lucky = randomStep % 1000 == 0;
                  if (lucky) {
                    saveState.total -= randomStep;
                    // If money remains, the next of the level's three hints is revealed; otherwise
                    // the grid's update sees a total of 0 or less and ends the game.
                    if (saveState.total > 0) {
                      setList(levelHints[saveState.levelIndex][saveState.hintsShown], listWidth, textBoxLines);
                      saveState.hintsShown++;
                      setSubState(10);
                    } else {
                      setSubState(3);
                    }
                  } else {
                    saveState.total += randomStep;
                    if (saveState.total > 500000) {
                      saveState.total = 500000;
                    }
                    setSubState(3);
                  }
                } else {
                  setSubState(3);
                }
                break;
            }
            scrollLines();
            needsRepaint = true;
            return;
          // Game-over texts, reached when the total or the bonus runs out; confirm goes to the
          // high-score check.
          case 9: case 11:
            switch (keyMask) {
              case 1024: case 65536:
                checkHighScore();
                break;
            }
            scrollLines();
            needsRepaint = true;
            return;
          case 10:
            switch (keyMask) {
              case 1024: case 65536:
                // Each level has three hints; after the third, confirming ends the game through
                // the high-score check instead of returning to the grid.
                if (saveState.hintsShown < 3) {
                  setSubState(3);
                } else {
                  checkHighScore();
                }
                break;
            }
            scrollLines();
            needsRepaint = true;
            return;
          case 12:
            switch (keyMask) {
              case 1024: case 65536:
                // Choosing a reward also decays every shop counter, starts the meter and charges a
                // tenth of the level's upper bound, so an upper bound of 20000 costs 2000.
                saveState.reward = listIndex;
                decayCounters();
                startMeter();
                saveState.total -= levelStats[saveState.levelIndex][1] / 10;
                break;
              case 2048:
                setSubState(3);
                break;
            }
            scrollList();
            needsRepaint = true;
            return;
          case 13:
            switch (keyMask) {
              // Only the digits 1 to 9 reach the meter; updateMeter decides whether the digit was
              // the expected one.
              case 2: case 4: case 8: case 16:
              case 32: case 64: case 128: case 256: case 512:
                if (meterRunning) {
                  updateMeter(keyMask);
                }
                break;
            }
            return;
          case 14: case 16:
            switch (keyMask) {
              case 1024: case 65536:
                setSubState(3);
                break;
            }
            scrollLines();
            needsRepaint = true;
            return;
          case 15:
            switch (keyMask) {
              case 1024: case 65536:
                setSubState(3);
                break;
            }
            needsRepaint = true;
            return;
        }
    }
  }

  // Moves every counter one step towards zero
  private void decayCounters() {
    // Runs after every purchase and every reward choice, so each action moves all counters one
    // step towards zero.
    for (int i = 0; i < slotCounters.length; i++) {
      if (slotCounters[i] > 0) {
        slotCounters[i]--;
      } else if (slotCounters[i] < 0) {
        slotCounters[i]++;
      }
    }
  }

  // =====================================================================
  // GAME LOOP & RENDERING
  // =====================================================================

  public final void run() {
    // The loop keeps comparing the field with this thread, so stopThread, or a newer thread
    // started after it, makes this one exit.
    Thread currentThread = Thread.currentThread();
    while (currentThread == thread) {
      frameStart = System.currentTimeMillis();
      update();
      repaint();
      serviceRepaints();
      long elapsed = System.currentTimeMillis() - frameStart;
      // Sleeps off the rest of the frame budget, so a 20 ms frame sleeps 46 ms; a frame over
      // budget only yields.
      if (elapsed < frameDelay) {
        synchronized (this) {
          try {
            Thread.sleep(frameDelay - elapsed);
          } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted sleep just goes on to the next frame.
            continue;
          }
        }
      } else {
        Thread.yield();
      }
    }
  }

  private void loadGame() {
    RecordStore rs = null;
    try {
      // Opens without creating; when no store exists yet the open throws, the catch logs it, and
      // hasSave keeps its initial false.
      rs = RecordStore.openRecordStore(storePrefix + "save", false);
      // The store holds a single record; saveGame recreates the store before adding it, so that
      // record gets ID 1.
      byte[] data = rs.getRecord(1);
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
      // Field order must match saveGame exactly: sound flag, volume, hasSave, then, only when
      // hasSave is set, the SaveState fields, the counter count and one byte per counter.
      app.music.soundEnabled = dis.readBoolean();
      app.music.volume = dis.readInt();
      hasSave = dis.readBoolean();
      if (hasSave) {
        saveState.read(dis);
        // The array is replaced here, before loadText runs, and loadText allocates slotCounters
        // only when it is null, so the restored counters survive.
        slotCounters = new byte[dis.readInt()];
        for (int i = 0; i < slotCounters.length; i++) {
          slotCounters[i] = dis.readByte();
        }
        // Only the chosen character's portrait is reloaded, matching what character select leaves
        // loaded.
        keyImages[saveState.character] = GameUtils.loadImage("/k" + (saveState.character + 1));
      }
      dis.close();
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      GameUtils.closeStore(rs);
    }
  }

  public final void saveGame() {
    RecordStore rs = null;
    try {
      String name = storePrefix + "save";
      // Creating, closing and deleting the store leaves a fresh empty one, so addRecord writes the
      // only record as ID 1 and nothing from an earlier save remains.
      rs = RecordStore.openRecordStore(name, true);
      rs.closeRecordStore();
      RecordStore.deleteRecordStore(name);
      rs = RecordStore.openRecordStore(name, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeBoolean(app.music.soundEnabled);
      dos.writeInt(app.music.volume);
      // SaveState and the counters are written only for a game that can be continued.
      dos.writeBoolean(hasSave);
      if (hasSave) {
        saveState.write(dos);
        dos.writeInt(slotCounters.length);
        for (int i = 0; i < slotCounters.length; i++) {
          dos.writeByte(slotCounters[i]);
        }
      }
      dos.flush();
      byte[] data = baos.toByteArray();
      rs.addRecord(data, 0, data.length);
      baos.close();
      dos.close();
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      GameUtils.closeStore(rs);
    }
  }

  private void update() {
    switch (state) {
      case 1:
        // Splash screen state
        int elapsed = (int) (frameStart - stateStart);
        // Three seconds after setState(1) stamps stateStart, the splash moves on to loading and
        // the menu.
        if (elapsed >= 3000) {
          setState(2);
        }
        break;
      case 3:
        // Menu state
        menuScreen.autoAdvanceCursor();
        break;
      case 4:
        // Game sub-states
        switch (subState) {
          // List screens repaint every frame so that drawList can keep scrolling an over-long
          // selected item.
          case 2: case 4: case 5: case 6: case 7: case 12:
            needsRepaint = true;
            break;
          case 13:
            // Meter running
            if (meterRunning) {
              // The meter drains one point per frame, about 15 points a second at the 66 ms
              // budget, so taps have to outpace it.
              if (meterValue > 0) {
                meterValue--;
              }
              elapsedSeconds = (int) ((frameStart - stateStart) / 1000L);
              // A round lasts 10 seconds unless drawMeter ends it earlier when the meter passes
              // 100.
              if (elapsedSeconds >= 10) {
                if (meterValue >= 100) {
                  meterValue = 99;
                }
                int bonus = 0;
                if (meterValue > 0) {
                  // The payout is rewardValues scaled by meterValue as a percentage, rounded half
                  // up. Value 20 at meter 50 gives (20*1000*50 + 50000)/100000 = 10. meterValue is
                  // clamped to 99 first, so the full value is paid only when drawMeter sees the
                  // meter pass 100.
                  bonus = (rewardValues[saveState.character][saveState.reward] * 1000 * meterValue + 50000) / 100000;
                }
                saveState.bonus += bonus;
                saveState.bonus /= 2;
                saveState.lives += bonus;
                setSubState(14);
              }
            }
            needsRepaint = true;
            break;
          case 3:
            // End-of-game checks run while the grid is shown: no total left shows introText in
            // sub-state 9, and no bonus left shows the character's thirteenth step text in
            // sub-state 11.
            if (saveState.total <= 0) {
              setList(introText, listWidth, textBoxLines);
              setSubState(9);
            } else if (saveState.bonus <= 0) {
              saveState.step = 12;
              setList(stepTexts[saveState.character][saveState.step], listWidth, hintLines);
              setSubState(11);
            }
            break;
        }
        break;
    }
  }

  // =====================================================================
  // LIFECYCLE
  // =====================================================================

  private void setState(int newState) {
    switch (newState) {
      case 1:
        // Splash timing starts here.
        initState(1);
        stateStart = System.currentTimeMillis();
        break;
      case 2:
        // State 2 loads images, texts and music, and newState becomes 3 in the same call, so state
        // never stays at 2.
        initState(2);
        newState = 3;
        initState(3);
        break;
    }
    needsRepaint = true;
    // The new state starts with keyMask at 0, as if no key were held.
    keyMask = 0;
    state = newState;
  }

  private void pause(boolean force) {
    // From the menu there is nothing to pause. Otherwise music stops; when not forced, the game is
    // also marked continuable and the main menu opens with its first item selected.
    if (state == 3) {
      return;
    }
    app.music.stop();
    if (!force) {
      hasSave = true;
      menuScreen.currentMenu = menuScreen.mainMenu;
      menuScreen.currentMenu.selected = 0;
      setState(3);
    }
  }

  // =====================================================================
  // RENDERING
  // =====================================================================

  private void drawScreen(Graphics g) {
    int previousY;
    // The shadow font is set once per frame for all the text drawn below.
    g.setFont(shadowFont.font);
    switch (state) {
      case 3:
        // Menu
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        menuScreen.paint(g);
        break;
      case 4:
        // Game sub-states
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (subState) {
          case 1:
            // Character select — centered on focused character
            drawTiles(g, 0, panelBottom - panelHeight, width, panelHeight);
            int iconH = keyImages[0].getHeight();
            int spacing = iconH + 5;
            int iconY = panelTop + topPad;
            for (int i = 0; i < 5; i++) {
              // Each icon is shifted so the selected character sits at halfWidth; with 20-pixel
              // icons the spacing is 25, and for character 2, icon 0 is drawn 50 pixels left of
              // centre.
              g.drawImage(keyImages[i], halfWidth + i * spacing - saveState.character * spacing, iconY, Graphics.HCENTER | Graphics.TOP);
            }
            // Highlight box around focused character
            g.setColor(0xFF0000);
            g.drawRect(halfWidth - iconH / 2, iconY, iconH - 1, iconH - 1); // inner
            g.drawRect(halfWidth - iconH / 2 - 1, iconY - 1, iconH + 1, iconH + 1); // outer
            int textY = iconY + keyImages[0].getHeight();
            shadowFont.drawShadowText(g, characterNames[saveState.character], 0xFF0000, halfWidth, textY + 2, Graphics.HCENTER | Graphics.TOP);
            // The description starts two lines below the portrait top edge plus its height: one
            // line for the name, one as a gap.
            previousY = textY + 2 * shadowFont.lineHeight;
            drawWrapped(g, characterTexts[saveState.character], 2, previousY, Graphics.TOP | Graphics.LEFT);
            ShadowFont.drawText(g, softLeftAlt, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            ShadowFont.drawText(g, softRight, 0x00FF00, width, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            break;
          case 2:
            // Level select
            int specialRowY = panelTop + shadowFont.lineHeight;
            drawTiles(g, 0, panelTop, width, panelHeight);
            shadowFont.drawShadowText(g, prompt, 0, halfWidth, specialRowY, Graphics.HCENTER | Graphics.TOP);
            drawList(g, specialRowY + 2 * shadowFont.lineHeight);
            ShadowFont.drawText(g, softLeftAlt, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            ShadowFont.drawText(g, softRight, 0x00FF00, width, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            break;
          case 3:
            // Action grid
            drawTiles(g, 0, panelTop, width, panelHeight);
            g.drawImage(keyImages[saveState.character], iconX, panelTop + topPad, Graphics.TOP | Graphics.LEFT);
            // slotImage is a sheet of 3 columns by 2 rows; each cell is drawn by clipping to one
            // tile and shifting the sheet left by the column offset.
            int tileW = slotImage.getWidth() / 3;
            int tileH = slotImage.getHeight() / 2;
            int tileY = panelTop + slotTop;
            // Centres three tiles and two gaps: width 128, tile width 30 and gap 9 give (128 - 90
            // - 18) / 2 = 10.
            int tileX = (width - 3 * tileW - 2 * slotGap) / 2;
            for (int i = 0; i < 3; i++) {
              g.setClip(tileX, tileY, tileW, tileH);
              g.drawImage(slotImage, tileX - i * tileW, tileY, Graphics.TOP | Graphics.LEFT);
              tileX += tileW + slotGap;
            }
            tileX = (width - 3 * tileW - 2 * slotGap) / 2;
            tileY += slotRowGap;
            for (int i = 0; i < 3; i++) {
              g.setClip(tileX, tileY, tileW, tileH);
              // Shifting the sheet up by tileH exposes its second row for cells 3 to 5.
              g.drawImage(slotImage, tileX - i * tileW, tileY - tileH, Graphics.TOP | Graphics.LEFT);
              tileX += tileW + slotGap;
            }
            // The clip is restored so the highlight and labels are not cut off.
            g.setClip(0, 0, width, height);
            int idx = menuCursor;
            tileX = (width - 3 * tileW - 2 * slotGap) / 2;
            tileY = panelTop + slotTop;
            // Turns cursor 0 to 5 into a row and column for the red highlight box.
            if (idx > 2) {
              tileY += slotRowGap;
              idx -= 3;
            }
            tileX += idx * tileW + idx * slotGap;
            g.setColor(0xFF0000);
            g.drawRect(tileX, tileY, tileW - 1, tileH - 1);
            g.drawRect(tileX - 1, tileY - 1, tileW + 1, tileH + 1);
            // The label for the highlighted cell is centred vertically beside the portrait.
            int labelX = iconX + keyImages[saveState.character].getWidth() + 5;
            int labelY = panelTop + topPad + keyImages[saveState.character].getHeight() / 2;
            shadowFont.drawShadowText(g, menuLabels[menuCursor], 0xFF0000, labelX, labelY - shadowFont.lineHeight / 2, Graphics.TOP | Graphics.LEFT);
            ShadowFont.drawText(g, softLeftAlt, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            ShadowFont.drawText(g, softRight, 0x00FF00, width, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            break;
          case 4: case 5: case 6: case 7:
            // Shop
            int shopImgY = panelTop;
            drawTiles(g, 0, shopImgY, width, panelHeight);
            g.drawImage(itemImage, halfWidth, shopImgY + 2, Graphics.HCENTER | Graphics.TOP);
            previousY = shopImgY + itemImage.getHeight() + shadowFont.lineHeight;
            drawList(g, previousY);
            ShadowFont.drawText(g, softRightAlt, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            ShadowFont.drawText(g, softLeft, 0x00FF00, width, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            break;
          case 8: case 11:
            // Step result
            int stepY = panelTop;
            drawTiles(g, 0, panelTop, width, panelHeight);
            int iconTextY = stepY + topPad;
            g.drawImage(keyImages[saveState.character], iconX, iconTextY, Graphics.TOP | Graphics.LEFT);
            previousY = iconTextY + keyImages[saveState.character].getHeight() + shadowFont.lineHeight;
            drawWrapped(g, stepTexts[saveState.character][saveState.step], textLeft, previousY, Graphics.TOP | Graphics.LEFT);
            ShadowFont.drawText(g, footer, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            break;
          case 9: case 10:
            // Result text (out of money / level hint)
            drawTiles(g, 0, panelTop, width, panelHeight);
            previousY = panelTop + shadowFont.lineHeight;
            if (subState == 10) {
              // hintsShown was already advanced past the hint on screen, hence the -1.
              drawWrapped(g, levelHints[saveState.levelIndex][saveState.hintsShown - 1], halfWidth, previousY, Graphics.TOP | Graphics.HCENTER);
            } else {
              drawWrapped(g, introText, halfWidth, previousY, Graphics.TOP | Graphics.HCENTER);
            }
            ShadowFont.drawText(g, footer, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            break;
          case 12:
            // Reward choice
            drawTiles(g, 0, panelTop, width, panelHeight);
            previousY = panelTop + topPad;
            g.drawImage(keyImages[saveState.character], iconX, previousY, Graphics.TOP | Graphics.LEFT);
            previousY = previousY + keyImages[saveState.character].getHeight() + shadowFont.lineHeight;
            drawList(g, previousY);
            ShadowFont.drawText(g, softLeftAlt, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            ShadowFont.drawText(g, softLeft, 0x00FF00, width, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            break;
          case 13:
            drawMeter(g);
            break;
          case 14:
            drawTiles(g, 0, panelTop, width, panelHeight);
            previousY = panelTop + topPad;
            g.drawImage(keyImages[saveState.character], iconX, previousY, Graphics.TOP | Graphics.LEFT);
            previousY = previousY + keyImages[saveState.character].getHeight() + shadowFont.lineHeight;
            shadowFont.drawShadowText(g, scoreLabel + " " + saveState.bonus, 0, textLeft, previousY, Graphics.TOP | Graphics.LEFT);
            ShadowFont.drawText(g, footer, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            break;
          case 15:
            // Stats screen
            int statsY = panelTop;
            drawTiles(g, 0, statsY, width, panelHeight);
            // Centres the three stat lines vertically within the panel.
            previousY = statsY + (panelHeight - 3 * shadowFont.lineHeight) / 2;
            shadowFont.drawShadowText(g, statLabels[0] + " " + saveState.bonus, 0, halfWidth, previousY, Graphics.TOP | Graphics.HCENTER);
            shadowFont.drawShadowText(g, statLabels[1] + " " + saveState.lives, 0, halfWidth, previousY + 1 * shadowFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
            shadowFont.drawShadowText(g, statLabels[2] + " " + saveState.total, 0, halfWidth, previousY + 2 * shadowFont.lineHeight, Graphics.TOP | Graphics.HCENTER);
            ShadowFont.drawText(g, footer, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            break;
          case 16:
            // Generic result
            int resultY = panelTop;
            drawTiles(g, 0, panelTop, width, panelHeight);
            previousY = resultY + topPad;
            g.drawImage(keyImages[saveState.character], iconX, previousY, Graphics.TOP | Graphics.LEFT);
            previousY = previousY + keyImages[saveState.character].getHeight() + shadowFont.lineHeight;
            drawWrapped(g, resultTexts[resultIndex], textLeft, previousY, Graphics.TOP | Graphics.LEFT);
            ShadowFont.drawText(g, footer, 0x00FF00, 0, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            break;
        }
        break;
    }
  }

  // =====================================================================
  // DATA LOADING
  // =====================================================================

  private void loadText() {
    // t1.dat — UI strings
    DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/t1.dat"));
    // Strings are read in one fixed sequence, so this order is the file format; moving any read
    // shifts every later string.
    try {
      // Main menu items
      menuScreen.newGameItem.label = dis.readUTF();
      menuScreen.continueItem.label = dis.readUTF();
      menuScreen.highScoresItem.label = dis.readUTF();
      menuScreen.musicItem.label = dis.readUTF();
      menuScreen.messageItem.label = dis.readUTF();
      menuScreen.helpItem.label = dis.readUTF();
      menuScreen.exitItem.label = dis.readUTF();
      // Menu layout is computed as soon as the seven item labels are known.
      menuScreen.layoutMenu();
      menuScreen.onLabel = dis.readUTF();
      menuScreen.offLabel = dis.readUTF();
      // Footer / softkeys
      footer = dis.readUTF();
      softRightAlt = dis.readUTF();
      softLeftAlt = dis.readUTF();
      softLeft = dis.readUTF();
      softRight = dis.readUTF();
      // High-score table column headings
      menuScreen.columnLabels = new String[2];
      menuScreen.columnLabels[0] = dis.readUTF();
      menuScreen.columnLabels[1] = dis.readUTF();
      // Messages
      menuScreen.message = dis.readUTF();
      menuScreen.helpText = dis.readUTF();
      // Character names
      characterNames = new String[5];
      for (int i = 0; i < 5; i++) {
        characterNames[i] = dis.readUTF();
      }
      // Character intro texts
      characterTexts = new String[5];
      for (int i = 0; i < 5; i++) {
        characterTexts[i] = dis.readUTF();
      }
      // Level hints
      levelHints = new String[12][3];
      for (int level = 0; level < 12; level++) {
        for (int hint = 0; hint < 3; hint++) {
          levelHints[level][hint] = dis.readUTF();
        }
      }
      introText = dis.readUTF();
      // Step texts
      stepTexts = new String[5][13];
      // Twelve step texts per character come first; the thirteenth text of each character, shown
      // when bonus runs out, follows as a separate block of five.
      for (int character = 0; character < 5; character++) {
        for (int step = 0; step < 12; step++) {
          stepTexts[character][step] = dis.readUTF();
        }
      }
      for (int character = 0; character < 5; character++) {
        stepTexts[character][12] = dis.readUTF();
      }
      // Prompts, messages, results
      prompt = dis.readUTF();
      resultTexts = new String[3];
      // The three result texts are stored in the file in the order 2, 0, 1.
      resultTexts[2] = dis.readUTF();
      resultTexts[0] = dis.readUTF();
      resultTexts[1] = dis.readUTF();
      scoreLabel = dis.readUTF();
      // Reward labels
      rewardLabels = new String[6];
      for (int i = 0; i < rewardLabels.length; i++) {
        rewardLabels[i] = dis.readUTF();
      }
      statLabels = new String[3];
      statLabels[0] = dis.readUTF();
      statLabels[1] = dis.readUTF();
      statLabels[2] = dis.readUTF();
      dis.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // t2.dat — Level/shop data
    DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/t2.dat"));
    try {
      // Level names + score bounds
      levelNames = new String[12];
      // Each level record is a name followed by its lower and upper bounds.
      levelStats = new int[levelNames.length][2];
      for (int i = 0; i < levelNames.length; i++) {
        levelNames[i] = dis2.readUTF();
        levelStats[i][0] = dis2.readInt();
        levelStats[i][1] = dis2.readInt();
      }
      int totalSlots = 0;
      // Shop category 1
      menuLabels = new String[6];
      menuLabels[0] = dis2.readUTF();
      int count1 = dis2.readInt();
      totalSlots += count1;
      shopNames1 = new String[count1];
      shopCosts1 = new int[count1];
      // Effects have one column per character, so t1.dat has to be read first to size them.
      shopEffects1 = new int[count1][characterNames.length];
      for (int i = 0; i < count1; i++) {
        String name = dis2.readUTF();
        shopCosts1[i] = dis2.readInt();
        // The listed name carries its cost, so a name with cost 50 is shown as the name followed
        // by " (50)".
        shopNames1[i] = name + " (" + shopCosts1[i] + ")";
        for (int c = 0; c < characterNames.length; c++) {
          shopEffects1[i][c] = dis2.readInt();
        }
      }
      // Shop category 2
      menuLabels[1] = dis2.readUTF();
      int count2 = dis2.readInt();
      totalSlots += count2;
      shopNames2 = new String[count2];
      shopCosts2 = new int[count2];
      shopEffects2 = new int[count2][characterNames.length];
      for (int i = 0; i < count2; i++) {
        String name = dis2.readUTF();
        shopCosts2[i] = dis2.readInt();
        shopNames2[i] = name + " (" + shopCosts2[i] + ")";
        for (int c = 0; c < characterNames.length; c++) {
          shopEffects2[i][c] = dis2.readInt();
        }
      }
      // Shop category 3
      menuLabels[2] = dis2.readUTF();
      int count3 = dis2.readInt();
      totalSlots += count3;
      shopNames3 = new String[count3];
      shopCosts3 = new int[count3];
      shopEffects3 = new int[count3][characterNames.length];
      for (int i = 0; i < count3; i++) {
        String name = dis2.readUTF();
        shopCosts3[i] = dis2.readInt();
        shopNames3[i] = name + " (" + shopCosts3[i] + ")";
        for (int c = 0; c < characterNames.length; c++) {
          shopEffects3[i][c] = dis2.readInt();
        }
      }
      // Shop category 4
      menuLabels[3] = dis2.readUTF();
      int count4 = dis2.readInt();
      totalSlots += count4;
      shopNames4 = new String[count4];
      shopCosts4 = new int[count4];
      shopEffects4 = new int[count4][characterNames.length];
      for (int i = 0; i < count4; i++) {
        String name = dis2.readUTF();
        shopCosts4[i] = dis2.readInt();
        shopNames4[i] = name + " (" + shopCosts4[i] + ")";
        for (int c = 0; c < characterNames.length; c++) {
          shopEffects4[i][c] = dis2.readInt();
        }
      }
      // Allocated only when loadGame has not already restored counters.
      if (slotCounters == null) {
        slotCounters = new byte[totalSlots];
      }
      // Special actions
      menuLabels[4] = dis2.readUTF();
      menuLabels[5] = dis2.readUTF();
      // Starting values per character and row
      levelBonus = new int[5][4];
      for (int character = 0; character < 5; character++) {
        for (int i = 0; i < 4; i++) {
          levelBonus[character][i] = dis2.readInt();
        }
      }
      // Reward values per character, paid out by the meter
      rewardValues = new int[5][6];
      for (int character = 0; character < 5; character++) {
        for (int i = 0; i < 6; i++) {
          rewardValues[character][i] = dis2.readInt();
        }
      }
      dis2.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void loadKeyImages() {
    // All five portraits are needed for character select; confirming a character later releases
    // the other four.
    keyImages[0] = GameUtils.loadImage("/k1");
    keyImages[1] = GameUtils.loadImage("/k2");
    keyImages[2] = GameUtils.loadImage("/k3");
    keyImages[3] = GameUtils.loadImage("/k4");
    keyImages[4] = GameUtils.loadImage("/k5");
  }

  // =====================================================================
  // RENDERING UTILITIES
  // =====================================================================

  public final void drawTiles(Graphics g, int x, int y, int w, int h) {
    // Repeats tileImage down a single column from y until h pixels are covered; the clip trims the
    // last copy, and at least one copy is always drawn.
    int limit = y + h;
    g.setClip(x, y, w, h);
    do {
      g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
    } while ((y += tileImage.getHeight()) < limit);
    g.setClip(0, 0, width, height);
  }

  /**
   * Wraps text into lineBreaks for drawWrapped. A '^' forces a break; otherwise character widths
   * add up, and once they reach maxWidth the scan rewinds to the last space, ends the line there
   * and restarts after it. For example "ab^cd" gives two entries, 0 << 16 | 2 and 3 << 16 | 5.
   */
  public final void setList(String text, int maxWidth, int visibleLines) {
    int length = text.length();
    int lineWidth = 0;
    int lineStart = 0;
    int lastSpace = 0;
    this.visibleLines = visibleLines;
    lineCount = 0;
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      if (c == '^') {
        lineBreaks[lineCount++] = lineStart << 16 | i;
        lastSpace = i + 1;
        lineStart = i + 1;
        lineWidth = 0;
      } else {
        lineWidth += shadowFont.font.charWidth(c);
        if (lineWidth >= maxWidth) {
          if (c == ' ') {
            lineWidth -= shadowFont.font.charWidth(c);
          }
          // Rewinding to lastSpace makes the characters after it scan again as the start of the
          // next line.
          i = lastSpace;
          lineBreaks[lineCount++] = lineStart << 16 | i;
          lineWidth = 0;
          lineStart = lastSpace + 1;
        }
        if (c == ' ') {
          lastSpace = i;
        }
      }
    }
    // The rest after the last break always forms a final line, so even empty text yields one line
    // (0 to 0), which drawWrapped then skips.
    lineBreaks[lineCount++] = lineStart << 16 | length;
    firstLine = 0;
    // For example, 7 lines in a 3-line window allow firstLine from 0 to 4.
    maxFirstLine = lineCount - visibleLines;
    if (maxFirstLine < 0) {
      maxFirstLine = 0;
    }
  }

  /**
   * Draws the window of lines left by the latest setList; only offsets are stored, so text must be
   * the same string setList wrapped.
   */
  public final void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
    int linesToDraw = lineCount;
    if (lineCount > visibleLines) {
      linesToDraw = visibleLines;
    }
    // A VCENTER anchor becomes TOP with the block raised by half its height: three 12-pixel lines
    // move up 18.
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= linesToDraw * shadowFont.lineHeight / 2;
      anchor &= ~Graphics.VCENTER;
      anchor |= Graphics.TOP;
    }
    // The arrows sit just above the first line and show whether more lines lie above or below.
    drawScrollArrows(g, y - 5, firstLine, maxFirstLine);
    for (int i = 0; i < linesToDraw; i++) {
      int endPos = lineBreaks[firstLine + i] & 0xFFFF;
      int startPos = lineBreaks[firstLine + i] >> 16 & 0xFFFF;
      // Empty spans, such as from two '^' in a row, still take up a line but draw nothing.
      if (startPos != endPos) {
        shadowFont.drawShadowText(g, text.substring(startPos, endPos), 0, x, y, anchor);
      }
      y += shadowFont.lineHeight;
    }
  }

  public final void scrollLines() {
    // Up and down move the text window by one line, clamped to 0 and maxFirstLine.
    switch (keyMask) {
      case 4: case 4096:
        if (--firstLine < 0) {
          firstLine = 0;
        }
        break;
      case 256: case 8192:
        if (++firstLine > maxFirstLine) {
          firstLine = maxFirstLine;
        }
        break;
    }
  }

  /**
   * Both arrows come from one image: a 5 by 3 clip shows its top rows left of centre when position
   * can decrease, and its next three rows right of centre, drawn 3 pixels higher, when position
   * can increase.
   */
  private void drawScrollArrows(Graphics g, int y, int position, int lastPosition) {
    if (position > 0) {
      int arrowX1 = halfWidth - 5;
      g.setClip(arrowX1, y, 5, 3);
      g.drawImage(arrowImage, arrowX1, y, Graphics.TOP | Graphics.LEFT);
    }
    if (position < lastPosition) {
      int arrowX2 = halfWidth + 5;
      g.setClip(arrowX2, y, 5, 3);
      g.drawImage(arrowImage, arrowX2, y - 3, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, width, height);
  }

  // =====================================================================
  // LIST / MENU NAVIGATION
  // =====================================================================

  private void setList(String[] items, int visible) {
    // A new list starts at its first item, with the sideways scroll back at its start delay.
    listItems = items;
    visibleItems = visible;
    listIndex = 0;
    resetListCursor();
  }

  private void drawList(Graphics g, int y) {
    // Keeps the selection in the middle of the window where it can. With 12 items and 3 visible
    // (half 1), listIndex 0 shows 0 to 2, listIndex 5 shows 4 to 6, and listIndex 11 is pinned to
    // 9 to 11.
    int scrollOffset = 0;
    int half = visibleItems / 2;
    int drawCount;
    if ((drawCount = listItems.length) > visibleItems) {
      drawCount = visibleItems;
    }
    // The arrows compare the selection, not the window, against the last index.
    drawScrollArrows(g, y - 5, listIndex, listItems.length - 1);
    for (int i = 0; i < drawCount; i++) {
      scrollOffset = 0;
      if (listItems.length > visibleItems) {
        if (listIndex >= half) {
          scrollOffset = listIndex - half;
        }
        if (listIndex >= listItems.length - half) {
          scrollOffset = listItems.length - visibleItems;
        }
      }
      // Horizontal scrolling for selected item
      int indexOffset = 0;
      if (i + scrollOffset == listIndex) {
        indexOffset = 1;
      }
      int xOffset = 0;
      // The selected item skips textScroll leading characters once textScroll reaches 0; starting
      // at -5 holds the text still for five painted frames.
      if (indexOffset != 0 && (scrollingText || maxTextScroll != -1) && textScroll >= 0) {
        xOffset = textScroll;
      }
      int color = 0x333333;
      if (indexOffset != 0) {
        color = 0xFF0000;
      }
      String text = listItems[i + scrollOffset].substring(xOffset, listItems[i + scrollOffset].length());
      shadowFont.drawShadowText(g, text, color, 4, y, Graphics.TOP | Graphics.LEFT);
      int textEnd = 4 + shadowFont.font.stringWidth(text);
      // While the limit is unknown, each paint that finds the item still reaching listWidth
      // advances it one character, and the first offset at which it fits becomes maxTextScroll,
      // which stops the automatic scrolling.
      if (indexOffset != 0 && maxTextScroll == -1) {
        if (textEnd >= listWidth) {
          scrollingText = true;
          textScroll++;
        } else {
          maxTextScroll = textScroll;
        }
      }
      y += shadowFont.lineHeight;
    }
  }

  private void scrollList() {
    // Up and down change the selection, clamped to the list, and restart the sideways scroll; left
    // and right move the sideways offset by hand only after its limit is known.
    switch (keyMask) {
      case 4: case 4096:
        if (--listIndex < 0) {
          listIndex = 0;
          return;
        }
        resetListCursor();
        break;
      case 16: case 16384:
        if (maxTextScroll != -1 && --textScroll < 0) {
          textScroll = 0;
          return;
        }
        break;
      case 64: case 32768:
        if (maxTextScroll != -1 && ++textScroll > maxTextScroll) {
          textScroll = maxTextScroll;
        }
        break;
      case 256: case 8192:
        if (++listIndex >= listItems.length) {
          listIndex = listItems.length - 1;
          return;
        }
        resetListCursor();
        break;
    }
  }

  private void resetListCursor() {
    // -5 gives five frames of delay before sideways scrolling starts; -1 marks the limit as not
    // yet found.
    scrollingText = false;
    textScroll = -5;
    maxTextScroll = -1;
  }

  // =====================================================================
  // METER (TAPPING MINI-GAME)
  // =====================================================================

  private void startMeter() {
    stateStart = System.currentTimeMillis();
    // Fixed point with 8 fraction bits: (60 << 8) / 10 = 1536 grows the time bar 6 pixels a
    // second, filling 60 pixels at 10 seconds; (60 << 8) / 100 = 153 maps meter 100 to 100 * 153
    // >> 8 = 59 pixels.
    barScaleA = (meterHeight << 8) / 10;
    barScaleB = (meterHeight << 8) / 100;
    meterValue = 0;
    // Taps must alternate between the digit-4 and digit-6 masks, starting with 4.
    keyMasks[0] = 16;
    keyMasks[1] = 64;
    lastTapTime = stateStart;
    keyIndex = 0;
    // Dropping the previous pair first means only one pair of faces is held at a time.
    faces[0] = null;
    faces[1] = null;
    // Face images are chosen by reward number, so reward 0 loads "/1a" and "/1b".
    String prefix = "/" + (saveState.reward + 1);
    faces[0] = GameUtils.loadImage(prefix + "a");
    faces[1] = GameUtils.loadImage(prefix + "b");
    faceIndex = 0;
    meterRunning = true;
    setSubState(13);
  }

  private void updateMeter(int key) {
    long now = System.currentTimeMillis();
    // A wrong digit costs 5 points, floored at 0, and the expected key stays the same.
    if (key != keyMasks[keyIndex]) {
      meterValue -= 5;
      if (meterValue < 0) {
        meterValue = 0;
      }
    } else {
      // Faster alternation earns more: gaps up to 80 ms add 4, up to 180 ms add 3, up to 300 ms
      // add 2, slower taps add 1.
      int timeDiff = (int) (now - lastTapTime);
      if (timeDiff <= 80) {
        meterValue += 4;
      } else if (timeDiff > 80 && timeDiff <= 180) {
        meterValue += 3;
      } else if (timeDiff > 180 && timeDiff <= 300) {
        meterValue += 2;
      } else if (timeDiff > 300) {
        meterValue++;
      }
      faceIndex = faceIndex == 0 ? 1 : 0;
      keyIndex = keyIndex == 0 ? 1 : 0;
    }
    // Updated on every tap, so a wrong key also restarts the gap timing.
    lastTapTime = now;
  }

  private void drawMeter(Graphics g) {
    int meterY = panelTop;
    g.drawImage(itemImage, halfWidth, meterY + 37, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0xFFFFFF);
    g.fillRect(meterBars[0], meterBars[2] - meterHeight, meterBars[3], meterHeight);
    g.fillRect(meterBars[1], meterBars[2] - meterHeight, meterBars[3], meterHeight);
    g.setColor(0x000000);
    g.drawRoundRect(meterBars[0] - 2, meterBars[2] - meterHeight - 2, meterBars[3] + 3, meterHeight + 3, 2, 2);
    g.drawRoundRect(meterBars[1] - 2, meterBars[2] - meterHeight - 2, meterBars[3] + 3, meterHeight + 3, 2, 2);
    g.setColor(0x666666);
    g.drawRect(meterBars[0] - 1, meterBars[2] - meterHeight - 1, meterBars[3] + 1, meterHeight + 1);
    g.drawRect(meterBars[1] - 1, meterBars[2] - meterHeight - 1, meterBars[3] + 1, meterHeight + 1);
    int barBottom = meterBars[2];
    g.setColor(0x66FF);
    // The left bar shows elapsed time, so 4 seconds is 4 * 1536 >> 8 = 24 pixels.
    int leftHeight = elapsedSeconds * barScaleA >> 8;
    g.fillRect(meterBars[0], barBottom - leftHeight, meterBars[3], leftHeight);
    g.setColor(0xFF0000);
    // This win check runs in the paint path, not in update. It fires only when a frame is actually
    // painted, and update forces a repaint every frame in sub-state 13. It pays the full
    // rewardValues and averages bonus the same way the timed end does.
    if (meterValue > 100) {
      meterRunning = false;
      meterValue = 100;
      int bonus = rewardValues[saveState.character][saveState.reward];
      saveState.bonus += bonus;
      saveState.bonus /= 2;
      saveState.lives += bonus;
      setSubState(14);
    }
    int rightHeight = meterValue * barScaleB >> 8;
    g.fillRect(meterBars[1], barBottom - rightHeight, meterBars[3], rightHeight);
    g.drawImage(faces[faceIndex], halfWidth + faceOffsetX, faceY, Graphics.HCENTER | Graphics.TOP);
    // Reads the opposite entry yet prints the matching digit: while keyIndex 0 expects mask 16
    // (digit 4), it reads keyMasks[1] = 64 and shows '4'.
    int key = keyMasks[keyIndex == 0 ? 1 : 0];
    char display = ' ';
    switch (key) {
      case 16: display = '6'; break;
      case 64: display = '4'; break;
    }
    int menuBase = meterY + itemImage.getHeight();
    shadowFont.drawShadowText(g, "" + display, 0xFF0000, halfWidth, menuBase - shadowFont.lineHeight + 37, Graphics.HCENTER | Graphics.TOP);
  }

  // =====================================================================
  // ITEM / SHOP IMAGE LOADING
  // =====================================================================

  private void loadItemImage(int subStateId) {
    // Clears the previous image so only one item picture is held; ids 4 to 7 match the shop
    // sub-states and 13 the meter, and any other id leaves it null.
    itemImage = null;
    switch (subStateId) {
      case 4: itemImage = GameUtils.loadImage("/s"); break;
      case 5: itemImage = GameUtils.loadImage("/r"); break;
      case 6: itemImage = GameUtils.loadImage("/w"); break;
      case 7: itemImage = GameUtils.loadImage("/re"); break;
      case 13: itemImage = GameUtils.loadImage("/h"); break;
    }
  }

  // =====================================================================
  // SCORES
  // =====================================================================

  private void checkHighScore() {
    // Walks down table 0 past every score at least as high as lives, so a tie ranks below the
    // existing entry. A slot inside rowCount inserts lives and opens name entry on the high-score
    // menu; either way the menu state follows.
    int slot = 0;
    while (slot < menuScreen.rowCount && saveState.lives <= menuScreen.scores[0][slot]) {
      slot++;
    }
    if (slot < menuScreen.rowCount) {
      menuScreen.insertScore(0, saveState.lives);
      menuScreen.selectedSlot = slot;
      menuScreen.currentMenu = menuScreen.highScoresMenu;
      menuScreen.charIndex = 0;
      menuScreen.cursorChar = 0;
      menuScreen.lastKeyTime = 0L;
    }
    setState(3);
  }

  // =====================================================================
  // MIDP LIFECYCLE CALLBACKS
  // =====================================================================

  public final void hideNotify() {
    // Unless the menu is showing, music stops; the held key is cleared and the frame loop ends,
    // while game state is left as it was.
    pause(true);
    keyMask = 0;
    stopThread();
  }

  public final void showNotify() {
    needsRepaint = true;
    // Restarts the loop and forces the current screen to be drawn again in full.
    startThread();
  }

  public final void keyReleased(int key) {
    // Any release clears the mask, since only one key is tracked at a time.
    keyMask = 0;
  }

  public final void paint(Graphics g) {
    // Frames with no change skip drawing, so the previous image stays on screen.
    if (!needsRepaint) {
      return;
    }
    if (doubleBuffered) {
      drawScreen(g);
    } else {
      // The clip is reset because drawScreen may leave a narrower one on the buffer.
      bufferGraphics.setClip(0, 0, width, height);
      drawScreen(bufferGraphics);
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    needsRepaint = false;
  }

  // =====================================================================
  // ENTER
  // =====================================================================

  public final void enter() {
    // Order matters: initState(0) creates saveState, keyImages and the panel geometry that
    // loadGame fills, and loadGame restores the counters before loadText looks at them.
    initState(0);
    menuScreen = new MenuScreen(app);
    loadGame();
    if (hasSave) {
      menuScreen.mainMenu.selected = 0;
    }
    // A splash image selects the timed splash; without one, loading and the menu follow at once.
    setState(splash != null ? 1 : 2);
    needsRepaint = true;
  }

  // =====================================================================
  // IMAGE LOADING / STATE INIT
  // =====================================================================

  private void initState(int stateId) {
    switch (stateId) {
      case 0:
        // The panel sits above the footer: with a 12-pixel line height, panelBottom is 116 - 12 -
        // 2 = 102 and panelTop is 102 - 82 = 20.
        panelBottom = height - shadowFont.lineHeight;
        panelBottom = panelBottom - 2;
        panelTop = panelBottom - panelHeight;
        saveState = new SaveState();
        keyImages = new Image[5];
        faces = new Image[2];
        app.music.loadTrack(0, "/m");
        break;
      case 1:
        splash = null;
        break;
      case 2:
        try {
          // The images share one try, so a failure skips the rest of this group, but texts and
          // music still load afterwards.
          background = GameUtils.loadImage("/m");
          tileImage = GameUtils.loadImage("/ma");
          slotImage = GameUtils.loadImage("/i");
          arrowImage = GameUtils.loadImage("/a");
        } catch (Exception e) {
          e.printStackTrace();
        }
        loadText();
        app.music.play(0, -1);
        break;
    }
  }

  private static void setSubState(int newSubState) {
    subState = newSubState;
  }

  public final void continueGame() {
    // Resumes at the action grid with the restored SaveState; loadGame has already reloaded the
    // chosen portrait.
    setSubState(3);
    setState(4);
  }

  public final void startNewGame() {
    // Clears the purchase history, resets SaveState, reloads all portraits for selection and opens
    // character select with the text of character 0.
    for (int i = 0; i < slotCounters.length; i++) {
      slotCounters[i] = 0;
    }
    saveState.reset();
    loadKeyImages();
    setList(characterTexts[0], listWidth, shortLines);
    setSubState(1);
    setState(4);
  }

}
