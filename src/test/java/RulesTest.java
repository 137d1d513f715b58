/*
 * Checks the rules that the jobs depend on: wrapping text into lines, the reward list window,
 * inserting scores, step text bands, locking items and their decay, payout caps and hints, meter
 * payouts, the save format, the fallback for a partial score store, and the loaded text files.
 * Most tests set fields of the running game directly to reach an edge case, then drive it with
 * GameHost's key presses.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, each reached through the running game. */
public class RulesTest extends GameHost {

  @Test
  public void setListWrapsAtTheWidthAndBreaksAtCarets() throws Exception {
    GameScreen game = fresh();
    // Each entry in lineBreaks packs start << 16 | end. "ab" spans 0 to 2. The two carets give an
    // empty line from 3 to 3. "cd" spans 4 to 6. Each caret ends a line and is left out of it.
    game.setList("ab^^cd", GameScreen.listWidth, 3);
    assertEquals(3, GameScreen.lineCount);
    assertEquals(2, game.lineBreaks[0]);
    assertEquals(3 << 16 | 3, game.lineBreaks[1]);
    assertEquals(4 << 16 | 6, game.lineBreaks[2]);
    // Three lines fit in three visible rows, so maxFirstLine stays at 0.
    assertEquals(0, game.maxFirstLine);

    // Turning carets into spaces makes the message wrap by width alone. Rejoining the lines with
    // one space each shows that breaks fall on single spaces and that those spaces are dropped.
    String text = game.menuScreen.message.replace('^', ' ');
    game.setList(text, GameScreen.listWidth, 5);
    StringBuffer joined = new StringBuffer();
    for (int i = 0; i < GameScreen.lineCount; i++) {
      String line = text.substring(game.lineBreaks[i] >> 16, game.lineBreaks[i] & 0xFFFF);
      assertTrue(line, GameScreen.shadowFont.font.stringWidth(line) < GameScreen.listWidth);
      joined.append(i > 0 ? " " : "").append(line);
    }
    assertEquals(text, joined.toString());
    assertEquals(GameScreen.lineCount - 5, game.maxFirstLine);
  }

  @Test
  public void rewardListKeepsTheSelectionInItsWindow() throws Exception {
    // Level 4 leaves the total high enough, and three purchases open the reward list (subState 12)
    // with a window of three rows.
    GameScreen game = play(0, 3);
    game.saveState.purchases = 3;
    press(DOWN, RIGHT, SELECT);
    assertEquals(12, GameScreen.subState);
    assertTrue(screen().contains("Reward 1\nReward 2\nReward 3\nSelect"));
    // Moving to index 3 scrolls the window to Rewards 3 to 5, so the selection rests on the bottom
    // row.
    press(DOWN, DOWN, DOWN);
    assertTrue(screen().contains("Reward 3\nReward 4\nReward 5\nSelect"));
    // The list stops at its last index, 5, and six UPs stop at 0.
    press(DOWN, DOWN, DOWN);
    assertEquals(5, game.listIndex);
    assertTrue(screen().contains("Reward 4\nReward 5\nReward 6\nSelect"));
    press(UP, UP, UP, UP, UP, UP);
    assertEquals(0, game.listIndex);
  }

  @Test
  public void insertScoreShiftsLowerRowsAndDropsTheLast() throws Exception {
    MenuScreen menu = fresh().menuScreen;
    int[] scores = {50, 40, 30, 20, 10};
    System.arraycopy(scores, 0, menu.scores[0], 0, 5);
    // Inserting 35 returns its row, 2. The 30 and 20 move down, and the 10 falls off the table.
    assertEquals(2, menu.insertScore(0, 35));
    assertArrayEquals(new int[] {50, 40, 35, 30, 20}, menu.scores[0]);
    // A tie places below the entry it ties.
    assertEquals(4, menu.insertScore(0, 30));
    assertArrayEquals(new int[] {50, 40, 35, 30, 30}, menu.scores[0]);
    // A third 30 would go below the last 30 and off the table, so it returns -1 and the rows stay
    // as they are, as the next insert shows.
    assertEquals(-1, menu.insertScore(0, 30));
    assertEquals(0, menu.insertScore(0, 60));
    assertArrayEquals(new int[] {60, 50, 40, 35, 30}, menu.scores[0]);
  }

  @Test
  public void stepTextFollowsTheBandOfTheEffect() throws Exception {
    GameScreen game = play(0, 0);
    // Character 0: item A of shop 1 gives 2, C gives 9, D gives -2, and G of shop 2 gives 12.
    int[][] buys = {{0, 0, 3, 5}, {0, 2, 9, 11}, {0, 3, 0, 2}, {1, 2, 0, 2}};
    for (int i = 0; i < buys.length; i++) {
      // Resetting bonus to 8 before each buy gives every effect the same starting bonus.
      game.saveState.bonus = 8;
      buy(buys[i][0], buys[i][1]);
      assertEquals(8, GameScreen.subState);
      int step = game.saveState.step;
      assertTrue("step " + step, step >= buys[i][2] && step <= buys[i][3]);
      press(SELECT);
    }
  }

  @Test
  public void lockedItemFailsUntilItsCounterDecaysToZero() throws Exception {
    GameScreen game = play(0, 0);
    SaveState s = game.saveState;
    buy(0, 0);
    // One successful buy sets the item's counter to 1.
    assertEquals(1, game.slotCounters[0]);
    press(SELECT);
    buy(0, 0);
    press(SELECT);
    buy(0, 0);
    assertEquals(16, GameScreen.subState);
    // Bonus 6 averages with 2 twice to 3, and the failure takes 3 but leaves 1.
    assertEquals(1, s.bonus);
    assertEquals(6 + 2 + 2 - 2, s.lives);
    // A further try of A while it is locked fails again and takes its 2 lives, leaving lives at 6
    // and the counter at -4.
    press(SELECT);
    buy(0, 0);
    assertEquals(16, GameScreen.subState);
    assertEquals(-4, game.slotCounters[0]);
    assertEquals(6, s.lives);
    press(SELECT);
    int[] others = {1, 2, 1, 2};
    // Each purchase of another item raises A's counter by one, from -3 up to 0.
    for (int i = 0; i < others.length; i++) {
      buy(0, others[i]);
      assertEquals(8, GameScreen.subState);
      press(SELECT);
      assertEquals(-3 + i, game.slotCounters[0]);
    }
    // At 0, A can be bought again, and its counter starts over at 1.
    buy(0, 0);
    assertEquals(8, GameScreen.subState);
    assertEquals(1, game.slotCounters[0]);
  }

  @Test
  public void payoutIsCappedAndALuckyStepShowsTheLevelHints() throws Exception {
    GameScreen game = play(0, 0);
    SaveState s = game.saveState;
    // Equal bounds make the step exactly 20001, which is not a multiple of 1000, so it is added.
    // Since 499999 + 20001 = 520000, the cap holds the total at 500000.
    game.levelStats[0][0] = game.levelStats[0][1] = 20001;
    // Setting purchasesSincePayout to 4 makes the next purchase the fifth, the one that pays.
    s.purchasesSincePayout = 4;
    s.total = 499999;
    buy(0, 0);
    press(SELECT);
    assertEquals(500000, s.total);

    // A step that is a multiple of 1000 is taken away and shows the next hint; the third ends it.
    game.levelStats[0][0] = game.levelStats[0][1] = 3000;
    for (int hint = 1; hint <= 3; hint++) {
      s.purchasesSincePayout = 4;
      buy(0, hint);
      int before = s.total;
      press(SELECT);
      assertEquals(10, GameScreen.subState);
      assertEquals(before - 3000, s.total);
      assertEquals(hint, s.hintsShown);
      assertTrue(screen().contains("Level 1, hint " + hint + " of 3"));
      press(SELECT);
    }
    assertEquals(3, GameScreen.state);
  }

  @Test
  public void meterRunOutPaysByTheFilledShare() throws Exception {
    GameScreen game = play(0, 3);
    SaveState s = game.saveState;
    s.purchases = 3;
    // SELECT on the special action, then SELECT on the first reward, opens the meter.
    press(DOWN, RIGHT, SELECT, SELECT);
    assertEquals(13, GameScreen.subState);
    int lives = s.lives;
    int bonus = s.bonus;
    // Cost 10 at a meter of 48 to 50 rounds to 5; a zero meter pays nothing.
    game.meterValue = 50;
    // Moving stateStart back makes the meter's time run out, so the game's loop ends it without
    // further keys.
    game.stateStart -= 10000;
    waitFor(() -> GameScreen.subState == 14);
    assertEquals(lives + 5, s.lives);
    assertEquals((bonus + 5) / 2, s.bonus);

    press(SELECT);
    s.purchases = 3;
    s.total = 80000;
    s.bonus = 8;
    lives = s.lives;
    // The meter opens again from zero, so the payout is 0: lives stay as they were and bonus
    // averages with 0, giving 8 / 2 = 4.
    press(SELECT, SELECT);
    assertEquals(13, GameScreen.subState);
    game.stateStart -= 10000;
    waitFor(() -> GameScreen.subState == 14);
    assertEquals(lives, s.lives);
    assertEquals(4, s.bonus);
  }

  @Test
  public void saveStateWritesElevenIntsInOrder() throws Exception {
    // Distinct values 1 to 11 make the order of the fields visible in the bytes. At 4 bytes per
    // int that comes to 44 bytes.
    SaveState s = new SaveState();
    s.levelRow = 1;
    s.levelIndex = 2;
    s.character = 3;
    s.total = 4;
    s.purchases = 5;
    s.purchasesSincePayout = 6;
    s.lives = 7;
    s.step = 8;
    s.bonus = 9;
    s.hintsShown = 10;
    s.reward = 11;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    s.write(new DataOutputStream(bytes));
    assertEquals(44, bytes.size());
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    for (int i = 1; i <= 11; i++) {
      assertEquals(i, in.readInt());
    }
    SaveState back = new SaveState();
    back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(3, back.character);
    assertEquals(11, back.reward);
  }

  @Test
  public void scoresFallBackToBlankRowsWithoutAWholeStore() throws Exception {
    fresh();
    press(DOWN, SELECT);
    assertTrue(screen().endsWith("Name\nScore\nMenu\nAAAAA\n0\nAAAAA\n0\nAAAAA\n0\nAAAAA\n0\nAAAAA\n0\n"));
    // A store that holds only the first row is dropped whole.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeChars("ZZZZZ");
    out.writeInt(99);
    RecordStore store = RecordStore.openRecordStore(GameScreen.storePrefix + "score", true);
    store.addRecord(bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
    MenuScreen menu = restart().menuScreen;
    assertEquals(0, menu.scores[0][0]);
    press(DOWN, SELECT);
    assertTrue(screen().contains("Menu\nAAAAA\n0\n"));
  }

  @Test
  public void loadTextReadsBothFilesToTheirLastField() throws Exception {
    GameScreen game = fresh();
    // Each array is checked at its last entry, so a file read only partway would fail here.
    assertEquals("Total:", game.statLabels[2]);
    assertEquals("Eve has no bonus left. The game is over.", game.stepTexts[4][12]);
    assertEquals("Stats", game.menuLabels[5]);
    assertEquals(30, game.rewardValues[4][5]);
    assertEquals(4 + 3 + 5 + 3, game.slotCounters.length);
  }
}
