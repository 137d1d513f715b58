/*
 * Drives the MIDlet end to end through GameHost, one test per player-facing job: starting, moving
 * through the main menu, setting up a new game, buying, the special action and its meter, stats,
 * continuing, game over, entering a high score, music, About and Help, and exiting and reloading.
 * Every test begins with fresh(), directly or through play(), because GameScreen.state, subState
 * and hasSave are statics that every run shares. Each test then presses keys and checks those
 * statics, the menu selection and the text that screen() records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, each from the MIDlet as the host starts it. */
public class JobsTest extends GameHost {

  @Test
  public void startReachesTheMainMenuWithNewGameSelected() throws Exception {
    // fresh() leaves no save and no scores; the host then starts the MIDlet itself.
    fresh();
    // relaunch() first resets VservManager.startMainApp to false, and only the stub's showAtStart
    // sets it true, so seeing it true means this start went through showAtStart.
    GameScreen game = relaunch();
    assertTrue(VservManager.startMainApp);
    assertSame(game, Display.getDisplay(Main.instance).getCurrent());
    assertEquals(3, GameScreen.state);
    MenuScreen menu = game.menuScreen;
    // Continue sits at index 0 and is hidden without a save, so the test compares the selected
    // item with newGameItem instead of checking a fixed index.
    assertSame(menu.newGameItem, menu.mainMenu.items.elementAt(menu.mainMenu.selected));
    String shown = screen();
    // screen() keeps each drawn string once, in drawing order, so the menu labels come first and
    // the soft key label follows them.
    assertTrue(shown, shown.startsWith("New game\nHigh scores\nMusic on\nAbout\nHelp\nExit\nSelect"));
    assertFalse(shown.contains("Continue"));
  }

  @Test
  public void mainMenuMovesAndWrapsPastTheHiddenItem() throws Exception {
    MenuScreen menu = fresh().menuScreen;
    // The selection starts on New game at 1. UP skips the hidden index 0 and wraps to the last
    // item, 6, and DOWN from 6 wraps back to 1.
    press(UP);
    assertEquals(6, menu.mainMenu.selected);
    press(DOWN);
    assertEquals(1, menu.mainMenu.selected);
    press(DOWN, DOWN);
    assertEquals(3, menu.mainMenu.selected);
    // With a game to continue, item 0 takes part in the wrap.
    GameScreen.hasSave = true;
    // Setting hasSave makes index 0 selectable. From 3, three UPs pass 2 and 1 and stop on 0, and
    // one more UP wraps to 6.
    press(UP, UP, UP);
    assertEquals(0, menu.mainMenu.selected);
    press(UP);
    assertEquals(6, menu.mainMenu.selected);
  }

  @Test
  public void newGameChoosesCharacterAndLevelThenOpensTheGrid() throws Exception {
    GameScreen game = fresh();
    press(SELECT);
    // State 4 is the game and subState 1 is the character choice, where LEFT and RIGHT change
    // saveState.character.
    assertEquals(4, GameScreen.state);
    assertEquals(1, GameScreen.subState);
    // The character does not wrap. LEFT at 0 stays at 0, and five RIGHTs stop at 4, so the later
    // LEFT lands on 3, Dana.
    press(LEFT);
    assertEquals(0, game.saveState.character);
    press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
    assertEquals(4, game.saveState.character);
    press(LEFT);
    assertTrue(screen().contains("Dana"));
    press(SELECT);
    assertEquals(2, GameScreen.subState);
    assertTrue(screen().startsWith("Choose a level\nLevel 1\nLevel 2\nLevel 3\n"));
    // The fifth level (index 4) stores levelRow 1. Lives come from levelBonus[3][1], which is 6,
    // bonus starts equal to lives, and total comes from levelStats[4][1], which is 100000.
    press(DOWN, DOWN, DOWN, DOWN, SELECT);
    assertEquals(3, GameScreen.subState);
    SaveState s = game.saveState;
    assertEquals(4, s.levelIndex);
    assertEquals(1, s.levelRow);
    assertEquals(game.levelBonus[3][1], s.lives);
    assertEquals(6, s.lives);
    assertEquals(s.lives, s.bonus);
    assertEquals(game.levelStats[4][1], s.total);
    assertEquals(100000, s.total);
    // subState 3 is the action grid, and it draws the first shop's label.
    assertTrue(screen().contains("Shop 1"));
  }

  @Test
  public void shopPurchaseChargesCostAndThreeInARowLocksTheItem() throws Exception {
    // Character 0 on level 1 starts with 6 lives and a total of 20000, the figures the arithmetic
    // below starts from.
    GameScreen game = play(0, 0);
    SaveState s = game.saveState;
    // SELECT on the grid's starting cell opens shop 1 (subState 4), which lists each item with its
    // cost.
    press(SELECT);
    assertEquals(4, GameScreen.subState);
    assertTrue(screen().contains("Item B (1000)"));
    // Item B gives character 0 an effect of 5: lives grow by 5, bonus averages with it, and the
    // step text is drawn from steps 6 to 8.
    press(DOWN, SOFT1);
    assertEquals(8, GameScreen.subState);
    assertEquals(20000 - 1000, s.total);
    assertEquals(6 + 5, s.lives);
    assertEquals((6 + 5) / 2, s.bonus);
    // step is stored 0-based and drawn 1-based, so the screen shows step + 1.
    assertTrue(s.step >= 6 && s.step <= 8);
    assertTrue(screen().contains("Anna, step " + (s.step + 1) + ":"));
    press(SELECT);
    // Buying B twice more makes three B purchases in a row. The second of these brings lives to
    // 16, and the third fails with resultIndex 2, takes 5 lives back to 11, and leaves B's counter
    // at -4.
    buy(0, 1);
    press(SELECT);
    buy(0, 1);
    assertEquals(16, GameScreen.subState);
    assertEquals(2, game.resultIndex);
    assertEquals(-4, game.slotCounters[1]);
    assertEquals(6 + 5 + 5 - 5, s.lives);
    assertTrue(screen().contains("Bought too often"));
    press(SELECT);
    // SELECT on a result text (subState 16) returns to the grid.
    assertEquals(3, GameScreen.subState);
  }

  @Test
  public void everyFifthPurchasePaysAStepFromTheLevelBounds() throws Exception {
    GameScreen game = play(0, 2);
    SaveState s = game.saveState;
    // Items A, B, C, A, B of shop 1: no item three times running.
    int[] downs = {0, 1, 2, 0, 1};
    for (int i = 0; i < downs.length; i++) {
      // Each successful buy shows its step text (subState 8) and counts toward
      // purchasesSincePayout. The first four are dismissed in the loop, so the payout waits for
      // the fifth SELECT.
      buy(0, downs[i]);
      assertEquals(8, GameScreen.subState);
      if (i < 4) press(SELECT);
    }
    assertEquals(5, s.purchasesSincePayout);
    int before = s.total;
    press(SELECT);
    assertEquals(0, s.purchasesSincePayout);
    int step = Math.abs(s.total - before);
    // The step is drawn from the level's bounds. A step that is a multiple of 1000 is taken away,
    // and any other step is added, which is why a drop in total must match a round step.
    assertTrue(step >= 15000 && step <= 60000);
    assertEquals(s.total < before, step % 1000 == 0);
    // When the fifth purchase fails (A a third time running), the next one that succeeds pays.
    s = play(0, 2).saveState;
    // Item order B, C, A, A, A, B makes the fifth buy fail as A's third in a row. before is reset
    // ahead of each SELECT, so after the loop it holds the total just before the sixth buy's
    // SELECT, where the payout lands.
    int[] items = {1, 2, 0, 0, 0, 1};
    for (int i = 0; i < items.length; i++) {
      buy(0, items[i]);
      before = s.total;
      press(SELECT);
    }
    assertEquals(0, s.purchasesSincePayout);
    assertTrue(Math.abs(s.total - before) >= 15000);
  }

  @Test
  public void specialActionChecksTotalAndPurchasesThenRunsTheMeter() throws Exception {
    GameScreen game = play(0, 3);
    SaveState s = game.saveState;
    // DOWN then RIGHT from the starting cell reaches the special action. With no purchases it
    // fails with resultIndex 1.
    press(DOWN, RIGHT, SELECT);
    assertEquals(16, GameScreen.subState);
    assertEquals(1, game.resultIndex);
    press(SELECT);
    s.total = 8000;
    // Purchases are still 0 here, yet the message is about the total (resultIndex 0), so the total
    // is checked before the purchase count.
    press(SELECT);
    assertEquals(0, game.resultIndex);
    assertTrue(screen().contains("Too little total"));
    press(SELECT);
    s.total = 80000;
    s.purchases = 3;
    press(SELECT);
    assertEquals(12, GameScreen.subState);
    assertTrue(screen().contains("Reward 1\nReward 2\nReward 3\n"));
    // Choosing Reward 2 (index 1) takes 8000 from the total and opens the meter (subState 13),
    // which draws the digit 4 to press.
    press(DOWN, SELECT);
    assertEquals(13, GameScreen.subState);
    assertEquals(1, s.reward);
    assertEquals(80000 - 8000, s.total);
    assertTrue(screen().contains("4"));
    // Six rounds of 4 then 6 leave meterValue at 6 or more.
    for (int i = 0; i < 3; i++) {
      digit(4);
      digit(6);
    }
    int filled = game.meterValue;
    assertTrue(filled >= 6);
    // A 6 out of turn costs at least 5 of the meter and resets keyIndex to 0, so 4 is the expected
    // key again.
    digit(6);
    assertTrue(game.meterValue <= filled - 5);
    assertEquals(0, game.keyIndex);
    int lives = s.lives;
    int bonus = s.bonus;
    // The loop keeps alternating and paints a frame each round, for up to 200 rounds, until the
    // meter completes and subState becomes 14.
    for (int i = 0; i < 200 && GameScreen.subState == 13; i++) {
      digit(4);
      digit(6);
      screen();
    }
    assertEquals(14, GameScreen.subState);
    // The completed meter here gives 15: lives rise by 15, and bonus becomes the integer average
    // of the old bonus and 15.
    assertEquals(lives + 15, s.lives);
    assertEquals((bonus + 15) / 2, s.bonus);
    assertTrue(screen().contains("Score: " + s.bonus));
    press(SELECT);
    assertEquals(3, GameScreen.subState);
  }

  @Test
  public void statsShowBonusLivesAndTotal() throws Exception {
    play(1, 5);
    // DOWN and two RIGHTs from the starting cell reach the stats page (subState 15). Character 1
    // on the sixth level starts at bonus 7, lives 7 and a total of 120000.
    press(DOWN, RIGHT, RIGHT, SELECT);
    assertEquals(15, GameScreen.subState);
    // The whole screen is compared, so the stats page draws only these strings.
    assertEquals("Bonus: 7\nLives: 7\nTotal: 120000\nNext\n", screen());
  }

  @Test
  public void backToMenuThenContinueResumesTheGame() throws Exception {
    GameScreen game = play(2, 7);
    // An odd total makes it plain that Continue resumes this game and does not start a fresh one.
    game.saveState.total = 12345;
    // SOFT2 leaves the grid for the menu, sets hasSave, and puts the selection on Continue at 0.
    press(SOFT2);
    assertEquals(3, GameScreen.state);
    assertTrue(GameScreen.hasSave);
    assertEquals(0, game.menuScreen.mainMenu.selected);
    assertTrue(screen().startsWith("Continue\nNew game\n"));
    press(SELECT);
    assertEquals(4, GameScreen.state);
    assertEquals(3, GameScreen.subState);
    assertEquals(2, game.saveState.character);
    assertEquals(12345, game.saveState.total);
  }

  @Test
  public void gameEndsWithoutMoneyOrWithoutBonus() throws Exception {
    GameScreen game = play(0, 0);
    game.saveState.total = 0;
    // No key ends the game. The game's own loop sees the zero total, and waitFor polls for
    // subState 9.
    waitFor(() -> GameScreen.subState == 9);
    assertTrue(screen().contains("Out of money"));
    // Score is taken from lives (6 here, 40 in the next test), so an empty table places it at row
    // 0 for name entry.
    press(SELECT);
    assertEquals(3, GameScreen.state);
    assertSame(game.menuScreen.highScoresMenu, game.menuScreen.currentMenu);
    assertEquals(0, game.menuScreen.selectedSlot);

    game = play(3, 0);
    game.saveState.bonus = 0;
    waitFor(() -> GameScreen.subState == 11);
    // The no-bonus ending sets step to 12, the row of stepTexts that holds the no-bonus line.
    assertEquals(12, game.saveState.step);
    assertTrue(screen().contains("Dana has no bonus"));
    press(SELECT);
    assertEquals(3, GameScreen.state);
    assertEquals(0, game.menuScreen.selectedSlot);
  }

  @Test
  public void highScoreNameEntryOnTheRowTheScoreTakes() throws Exception {
    GameScreen game = play(0, 0);
    game.saveState.lives = 40;
    game.saveState.total = 0;
    waitFor(() -> GameScreen.subState == 9);
    press(SELECT);
    MenuScreen menu = game.menuScreen;
    assertEquals(0, menu.selectedSlot);
    // Digit keys cycle letters as on a phone keypad: 2 twice gives B, and a different key on the
    // same cell, 3, starts over at D.
    digit(2);
    digit(2);
    assertEquals("BAAAA", menu.nameBuffer.toString());
    digit(3);
    assertEquals("DAAAA", menu.nameBuffer.toString());
    press(RIGHT);
    // Key 9 holds W, X, Y and Z, so the fifth press wraps back to W.
    digit(9);
    digit(9);
    digit(9);
    digit(9);
    digit(9);
    assertEquals("DWAAA", menu.nameBuffer.toString());
    // LEFT moves the cursor back to character 0 without changing the name.
    press(LEFT);
    assertEquals(0, menu.cursorChar);
    press(RIGHT);
    digit(7);
    // After a letter the cursor moves to the next character on its own after a pause, so the test
    // waits for cursorChar to reach 2 and does not press a key.
    waitFor(() -> menu.cursorChar == 2);
    assertTrue(screen().contains("Done"));
    // Submitting ends name entry (selectedSlot -1), clears hasSave, and leaves the table on screen
    // with the main menu selection on New game.
    press(SELECT);
    assertEquals(-1, menu.selectedSlot);
    assertFalse(GameScreen.hasSave);
    assertEquals(1, menu.mainMenu.selected);
    assertTrue(screen().contains("DPAAA\n40\nAAAAA\n0\n"));
    press(SOFT2);
    assertSame(menu.mainMenu, menu.currentMenu);

    // A lower second score takes row 2, and the table opens from the menu.
    press(SELECT, SELECT, SELECT);
    game.saveState.lives = 7;
    game.saveState.total = 0;
    waitFor(() -> GameScreen.subState == 9);
    press(SELECT);
    // A score of 7 is below 40, so it takes row 1.
    assertEquals(1, menu.selectedSlot);
    // Two SOFT2s leave name entry and the table without editing the name, so row 1 keeps the name
    // the entry started with.
    press(SOFT2, SOFT2);
    assertSame(menu.mainMenu, menu.currentMenu);
    press(DOWN, SELECT);
    // Name entry starts from the last name entered.
    assertTrue(screen().contains("DPAAA\n40\nDPAAA\n7\nAAAAA\n0\n"));
    press(SOFT2);
    assertSame(menu.mainMenu, menu.currentMenu);
  }

  @Test
  public void musicItemFlipsTheSettingAndItsLabel() throws Exception {
    fresh();
    // From New game at 1, two DOWNs reach the Music item at 3.
    press(DOWN, DOWN, SELECT);
    assertFalse(Main.instance.music.soundEnabled);
    assertTrue(screen().contains("Music off"));
    press(SELECT);
    assertTrue(Main.instance.music.soundEnabled);
    assertTrue(screen().contains("Music on"));
    // The track just loaded is the one that plays.
    Field players = MidiPlayer.class.getDeclaredField("players");
    players.setAccessible(true);
    assertEquals(Player.STARTED, ((Player[]) players.get(Main.instance.music))[0].getState());
  }

  @Test
  public void aboutScrollsWithinItsLinesAndHelpOpensAndCloses() throws Exception {
    GameScreen game = fresh();
    MenuScreen menu = game.menuScreen;
    // From New game at 1, three DOWNs reach About at 4.
    press(DOWN, DOWN, DOWN, SELECT);
    assertSame(menu.messageMenu, menu.currentMenu);
    String top = screen();
    assertTrue(top.startsWith("About: a small phone"));
    // Five visible text lines plus the soft key label make 6 strings.
    assertEquals(5 + 1, top.split("\n").length);
    // UP at the top stays at 0, and twenty DOWNs stop at lineCount - 5, the last full window of
    // five lines.
    press(UP);
    assertEquals(0, GameScreen.firstLine);
    for (int i = 0; i < 20; i++) press(DOWN);
    assertEquals(GameScreen.lineCount - 5, GameScreen.firstLine);
    assertTrue(screen().endsWith("score.\nUp and down scroll this\ntext.\nMenu\n"));
    press(UP);
    assertEquals(GameScreen.lineCount - 6, GameScreen.firstLine);
    press(SOFT2);
    assertSame(menu.mainMenu, menu.currentMenu);
    // From About at 4, one DOWN reaches Help at 5.
    press(DOWN, SELECT);
    assertSame(menu.helpMenu, menu.currentMenu);
    assertTrue(screen().startsWith("Arrows move."));
    press(SOFT2);
    assertSame(menu.mainMenu, menu.currentMenu);
  }

  @Test
  public void exitSavesAndTheNextStartReadsItBack() throws Exception {
    GameScreen game = play(4, 10);
    game.saveState.total = 54321;
    // A score put straight into row 0 of table 0 checks that the score store is written on exit.
    game.menuScreen.insertScore(0, 33);
    // SOFT2 leaves the game with Continue at 0, and three DOWNs reach Music at 3, which is
    // switched off.
    press(SOFT2, DOWN, DOWN, DOWN, SELECT);
    assertFalse(Main.instance.music.soundEnabled);
    Main ended = Main.instance;
    // Three more DOWNs reach Exit at 6. Once the MIDlet has ended, the emulator no longer holds a
    // context for it.
    press(DOWN, DOWN, DOWN, SELECT);
    assertNull(MIDletBridge.getMIDletContext(ended));

    // The new start reads back the save, the music setting and the score table from the record
    // stores.
    GameScreen again = relaunch();
    assertTrue(GameScreen.hasSave);
    assertFalse(Main.instance.music.soundEnabled);
    assertEquals(4, again.saveState.character);
    assertEquals(10, again.saveState.levelIndex);
    assertEquals(54321, again.saveState.total);
    assertEquals(33, again.menuScreen.scores[0][0]);
    assertTrue(screen().startsWith("Continue\n"));
  }
}
