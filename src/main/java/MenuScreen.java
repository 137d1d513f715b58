/*
 * Drives the game's menus and its high-score table. handleKey moves between a main menu and three
 * child screens, and paint draws whichever Menu is current using GameScreen's tiles and fonts.
 * Scores live in nameChars and scores: they are read from a record store at construction and
 * written back by saveScores. insertScore opens a row for a new score, and while selectedSlot
 * holds a row index, handleKey and the polled autoAdvanceCursor edit that row's name through
 * cursorChar and nameBuffer. Changes set GameScreen.needsRepaint.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen
{
	static class MenuItem
	{
		public String label;
		public int action;
		
		MenuItem(int action)
		{
			label = "";
			this.action = action;
		}
	}
	
	static class Menu
	{
		public Vector items;
		public int selected;
		public Menu parentMenu;
		
		public final void addItem(MenuItem item)
		{
			items.addElement(item);
		}
		
		/**
		 * Only 1 and -1 change the selection, wrapping at both ends: with 7 items, 6 moves down to
		 * 0 and 0 moves up to 6.
		 */
		public final void moveSelection(int dir)
		{
			if(dir == 1)
			{
				if(++selected == items.size())
					selected = 0;
			}
			else
			if(dir == -1 && --selected < 0)
				selected = items.size() - 1;
		}
		
		Menu()
		{
			items = new Vector();
			selected = 0;
			parentMenu = null;
		}
	}
	
	public final void autoAdvanceCursor()
	{
		// Acts only during name entry, after a letter press (lastKeyTime above 0) that is more
		// than 1000 behind GameScreen.frameStart. Clearing lastKeyTime below makes each press
		// advance the cursor at most once, wrapping past the last character to the first.
		if(currentMenu != highScoresMenu || selectedSlot == -1 || lastKeyTime <= 0L || GameScreen.frameStart - lastKeyTime <= 1000L) return;
		cursorChar++;
		if(cursorChar >= nameLength)
			cursorChar = 0;
		lastKeyTime = 0L;
		GameScreen.needsRepaint = true;
	}
	
	/**
	 * menuBounds holds the main menu panel as x, y, width and height. The panel sits in the
	 * bottom-right corner with a margin of one 'W' width. Widths come from the labels, so call
	 * this after the labels are set.
	 */
	public final void layoutMenu()
	{
		int maxItemWidth = -1;
		menuBounds = new int[4];
		for(int i = 0;i < mainMenu.items.size();i++)
		{
			String label = ((MenuItem)mainMenu.items.elementAt(i)).label;
			System.out.println(label);
			int width;
			if((width = GameScreen.shadowFont.font.stringWidth(label)) > maxItemWidth)
				maxItemWidth = width;
		}
		
		int charWidth = GameScreen.shadowFont.font.charWidth('W');
		menuBounds[2] = maxItemWidth + charWidth;
		menuBounds[0] = GameScreen.width - menuBounds[2] - charWidth;
		// One line per item plus one spare line, which paint splits into half-line margins; 7
		// items with a 12-pixel line give a height of 96.
		menuBounds[3] = GameScreen.shadowFont.lineHeight * (1 + mainMenu.items.size());
		menuBounds[1] = GameScreen.height - menuBounds[3] - charWidth;
	}
	
	public final void paint(Graphics gc)
	{
		int itemCount = currentMenu.items.size();
		if(currentMenu == mainMenu)
		{
			app.game.drawTiles(gc, menuBounds[0], menuBounds[1], menuBounds[2], menuBounds[3]);
			int lineY = menuBounds[1] + GameScreen.shadowFont.lineHeight / 2;
			int firstItem = 0;
			// Without a save, the first item is skipped but its line is still left blank, so the
			// other items keep their places.
			if(!GameScreen.hasSave)
			{
				firstItem = 1;
				lineY += GameScreen.shadowFont.lineHeight;
			}
			int centerX = menuBounds[0] + menuBounds[2] / 2;
			
			for(int i = firstItem;i < itemCount;i++)
			{
				MenuItem item = (MenuItem)currentMenu.items.elementAt(i);
				int itemColor = i != currentMenu.selected ? 0x333333 : 0xFF0000;
				if(item.action == 3)
					GameScreen.shadowFont.drawShadowText(gc, item.label + " " + (app.music.soundEnabled ? onLabel : offLabel), itemColor, centerX, lineY, Graphics.HCENTER | Graphics.TOP);
				else
					GameScreen.shadowFont.drawShadowText(gc, item.label, itemColor, centerX, lineY, Graphics.HCENTER | Graphics.TOP);
				lineY += GameScreen.shadowFont.lineHeight;
			}
			
			ShadowFont.drawText(gc, app.game.softLeftAlt, 0x00FF00, 0, GameScreen.height - 1, Graphics.BOTTOM | Graphics.LEFT);
		} else
		if(currentMenu == highScoresMenu)
		{
			app.game.drawTiles(gc, 0, GameScreen.panelTop, GameScreen.width, GameScreen.panelHeight);
			int lineY = GameScreen.panelTop + GameScreen.shadowFont.lineHeight / 2;
			GameScreen.shadowFont.drawShadowText(gc, columnLabels[0], 0, columnPositions[0], lineY, Graphics.HCENTER | Graphics.TOP);
			GameScreen.shadowFont.drawShadowText(gc, columnLabels[1], 0, columnPositions[1], lineY, Graphics.HCENTER | Graphics.TOP);
			// The bottom-right soft key shows softLeft while a name is being entered and softRight
			// otherwise.
			if(selectedSlot != -1)
			{
				ShadowFont.drawText(gc, app.game.softLeft, 0x00FF00, GameScreen.width, GameScreen.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			} else
			{
				ShadowFont.drawText(gc, app.game.softRight, 0x00FF00, GameScreen.width, GameScreen.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
			lineY += GameScreen.shadowFont.lineHeight / 2;
			int charWidth = GameScreen.shadowFont.font.charWidth('W');
			for(int i = 0;i < rowCount;i++)
			{
				lineY += GameScreen.shadowFont.lineHeight + rowGap;
				if(selectedSlot == i)
				{
					// The edited row is drawn one character per 'W' width, starting two widths
					// left of the name column's centre, with the cursor character in red.
					int charX = columnPositions[0] - 2 * charWidth;
					for(int ci = 0;ci < nameLength;ci++)
					{
						GameScreen.shadowFont.drawShadowText(gc, "" + nameBuffer.charAt(ci), cursorChar == ci ? 0xFF0000 : 0x0, charX, lineY, Graphics.TOP | Graphics.LEFT);
						charX += charWidth;
					}
					
				} else
				{
					GameScreen.shadowFont.drawShadowText(gc, getNameChars(0, i), 0, columnPositions[0], lineY, Graphics.HCENTER | Graphics.TOP);
				}
				GameScreen.shadowFont.drawShadowText(gc, "" + scores[0][i], 0, columnPositions[1], lineY, Graphics.HCENTER | Graphics.TOP);
			}
			
		} else
		if(currentMenu == messageMenu)
		{
			app.game.drawTiles(gc, 0, GameScreen.panelTop, GameScreen.width, GameScreen.panelHeight);
			int lineY = GameScreen.panelTop + GameScreen.shadowFont.lineHeight;
			app.game.drawWrapped(gc, message, GameScreen.textLeft, lineY, Graphics.TOP | Graphics.LEFT);
			ShadowFont.drawText(gc, app.game.softRight, 0x00FF00, GameScreen.width, GameScreen.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
		} else
		if(currentMenu == helpMenu)
		{
			app.game.drawTiles(gc, 0, GameScreen.panelTop, GameScreen.width, GameScreen.panelHeight);
			int lineY = GameScreen.panelTop + (GameScreen.panelHeight - 3 * GameScreen.shadowFont.lineHeight) / 2;
			app.game.drawWrapped(gc, helpText, GameScreen.halfWidth, lineY, Graphics.HCENTER | Graphics.TOP);
			ShadowFont.drawText(gc, app.game.softRight, 0x00FF00, GameScreen.width, GameScreen.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
	}
	
	public final void handleKey(int key)
	{
		// While selectedSlot names a row, every key goes to name entry and nothing else in this
		// method runs.
		if(currentMenu == highScoresMenu && selectedSlot != -1)
		{
			// Number keys fall through so that row ends up as the key's letter group
			int row = -1;
			switch(key)
			{
				case 512 :
					row++;

				case 256 :
					row++;

				case 128 :
					row++;

				case 64 :
					row++;

				case 32 :
					row++;

				case 16 :
					row++;

				case 8 :
					row++;

				case 4 :
					// Keys 4 to 512 give rows 0 to 7, so key 4 picks "ABC" and key 512 picks
					// "WXYZ". Pressing the same key again steps through its letters at the cursor:
					// three presses of key 8 leave 'F', and a fourth wraps back to 'D'. A
					// different key starts at its first letter.
					if(++row != lastRow)
					{
						charIndex = 0;
						lastRow = row;
					}
					char c = keyLetters[row].charAt(charIndex);
					nameBuffer.setCharAt(cursorChar, c);
					if(++charIndex >= keyLetters[row].length())
						charIndex = 0;
					lastKeyTime = System.currentTimeMillis();
					break;
					
				case 2048 :
				case 65536 :
					// Confirming stores the buffer into the edited row, ends entry, clears
					// GameScreen.hasSave and selects the new-game item at index 1.
					setNameChars(0, selectedSlot, nameBuffer.toString());
					selectedSlot = -1;
					cursorChar = 0;
					GameScreen.hasSave = false;
					mainMenu.selected = 1;
					break;
					
				case 16384 :
					lastKeyTime = 0L;
					if(cursorChar > 0)
						cursorChar--;
					break;
					
				case 32768 :
					lastKeyTime = 0L;
					if(cursorChar < nameLength - 1)
						cursorChar++;
					break;
			}
			GameScreen.needsRepaint = true;
			return;
		}
		// Key 2048 backs out of any child screen; on the main menu it falls through to the switch,
		// where it matches no case.
		if(key == 2048 && currentMenu.parentMenu != null)
		{
			currentMenu = currentMenu.parentMenu;
			GameScreen.needsRepaint = true;
			return;
		}
		switch(key)
		{
			case 4 :
			case 4096 :
				if(currentMenu == messageMenu)
				{
					app.game.scrollLines();
				} else
				{
					currentMenu.moveSelection(-1);
					// Index 0 holds the continue item, which is hidden without a save, so the move
					// is repeated past it: moving up from index 1 lands on 6, and moving down from
					// 6 lands on 1.
					if(currentMenu == mainMenu && !GameScreen.hasSave && mainMenu.selected == 0)
						mainMenu.moveSelection(-1);
				}
				break;
				
			case 256 :
			case 8192 :
				if(currentMenu == messageMenu)
				{
					app.game.scrollLines();
				} else
				{
					currentMenu.moveSelection(1);
					if(currentMenu == mainMenu && !GameScreen.hasSave && mainMenu.selected == 0)
						mainMenu.moveSelection(1);
				}
				break;
				
			case 1024 :
			case 65536 :
				// The child menus hold no items, so selecting on them does nothing.
				if(currentMenu.items.size() == 0) break;
				switch(((MenuItem)currentMenu.items.elementAt(currentMenu.selected)).action)
				{
					case 1 :
						app.game.startNewGame();
						break;
					case 2 :
						app.game.continueGame();
						break;
					case 3 :
						app.music.soundEnabled = !app.music.soundEnabled;
						if(app.music.soundEnabled)
							app.music.play(0, -1);
						else
							app.music.stop();
						break;
					case 5 :
						app.game.setList(message, GameScreen.listWidth, visibleRows);
						currentMenu = messageMenu;
						break;
					case 6 :
						app.game.setList(helpText, GameScreen.listWidth, 4);
						currentMenu = helpMenu;
						break;
					case 7 :
						try
						{
							app.quitApp();
						}
						catch(MIDletStateChangeException ex)
						{
							ex.printStackTrace();
						}
						// Returns without asking for a repaint, because quitApp has already
						// stopped the game thread.
						return;
						
					case 4 :
						currentMenu = highScoresMenu;
						break;
				}
				break;
		}
		GameScreen.needsRepaint = true;
	}
	
	/**
	 * Copies the first nameLength characters of s into row r of profile p; s must be at least that
	 * long.
	 */
	private void setNameChars(int p, int r, String s)
	{
		for(int i = 0;i < nameLength; i++)
			nameChars[p][r][i] = s.charAt(i);
			
	}
	
	private String getNameChars(int p, int r)
	{
		StringBuffer stringbuffer = new StringBuffer(5);
		for(int i = 0;i < nameLength;i++)
			stringbuffer.append(nameChars[p][r][i]);
		return stringbuffer.toString();
	}

	/**
	 * Reads record 1 of the score store without creating it, in the layout saveScores writes: for
	 * each profile and row, nameLength chars then one int, which is 14 bytes a row and 70 in all
	 * with the default sizes. Any failure, including a missing store or a short record, closes the
	 * store and resets every row to "AAAAA" and 0, discarding rows already read.
	 */
	private void loadScores(){
		byte[] data;
		RecordStore recordstore = null;
		try{
			String s = GameScreen.storePrefix+"score";
			recordstore = RecordStore.openRecordStore(s, false);
			data = recordstore.getRecord(1);
			DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			for(int p = 0;p < profileCount;p++)
			{
				for(int i = 0;i < rowCount;i++)
				{
					for(int c = 0;c < nameLength;c++)
						nameChars[p][i][c] = datainputstream.readChar();
					scores[p][i] = datainputstream.readInt();
				}
				
			}
			datainputstream.close();
			recordstore.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
			GameUtils.closeStore(recordstore);
			for(int p = 0;p < profileCount;p++)
			{
				for(int i = 0;i < rowCount;i++)
				{
					setNameChars(p, i, "AAAAA");
					scores[p][i] = 0;
				}
			}
			return;
		}
	}
		
	/**
	 * Finds the first row with a strictly lower score and shifts that row and those below it down
	 * one, dropping the last row. It writes the score there with the name "AAAAA" and returns that
	 * row, or -1. With scores 50, 40, 30, 20, 10, a score of 35 returns 2 and drops the 10; a
	 * score of 30 returns 3, so ties keep the older entry above.
	 */
	public final int insertScore(int player, int score)
	{
		for(int i = 0;i < rowCount;i++)
			if(score > scores[player][i])
			{
				if(i < rowCount - 1)
				{
					for(int j = rowCount - 1;j > i;j--)
					{
						setNameChars(player, j, getNameChars(player, j - 1));
						scores[player][j] = scores[player][j - 1];
					}
				}
				setNameChars(player, i, "AAAAA");
				scores[player][i] = score;
				return i;
			}
		
		return -1;
	}

	public final void saveScores(){
		RecordStore recordstore = null;
		try{
			String s = GameScreen.storePrefix+"score";
			// The store is opened with create and then closed, so deleteRecordStore finds a closed
			// store even on the first save. In the recreated store, the single record added below
			// becomes record 1, the one loadScores reads.
			recordstore = RecordStore.openRecordStore(s, true);
			recordstore.closeRecordStore();
			RecordStore.deleteRecordStore(s);
			recordstore = RecordStore.openRecordStore(s, true);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for(int p = 0;p < profileCount;p++)
			{
				for(int i = 0;i < rowCount;i++)
				{
					for(int c = 0;c < nameLength;c++)
						dataoutputstream.writeChar(nameChars[p][i][c]);
					dataoutputstream.writeInt(scores[p][i]);
				}
				
			}
			dataoutputstream.flush();
			byte data[] = bytearrayoutputstream.toByteArray();
			recordstore.addRecord(data, 0, data.length);
			bytearrayoutputstream.close();
			dataoutputstream.close();
			recordstore.closeRecordStore();
		}catch(Exception e){
			e.printStackTrace();
			GameUtils.closeStore(recordstore);
			return;
		}
	}

	public Main app;
	public Menu currentMenu;
	public Menu mainMenu;
	public Menu highScoresMenu;
	public Menu messageMenu;
	public Menu helpMenu;
	public MenuItem newGameItem;
	public MenuItem continueItem;
	public MenuItem highScoresItem;
	public MenuItem musicItem;
	public MenuItem messageItem;
	public MenuItem helpItem;
	public MenuItem exitItem;
	public String onLabel;
	public String offLabel;
	/**
	 * Row whose name is being entered in the high-score table, or -1 when no name is being
	 * entered.
	 */
	public int selectedSlot;
	public int cursorChar;
	public StringBuffer nameBuffer;
	/**
	 * Time of the last letter press; 0 means no auto-advance is pending, and the left and right
	 * keys reset it to 0.
	 */
	public long lastKeyTime;
	/**
	 * charIndex is the next letter within keyLetters[lastRow]; lastRow is the key row pressed
	 * last, or -1 before any press.
	 */
	public int charIndex;
	public int lastRow;
	public int profileCount;
	public int rowCount;
	public int nameLength;
	private char nameChars[][][];
	public int scores[][];
	/**
	 * paint uses this on the main menu, so layoutMenu must have run first.
	 */
	public int menuBounds[];
	public String message;
	public String helpText;
	public String columnLabels[];
	
	public String keyLetters[] = {
		"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"
	};
	
	public int columnPositions[] = {
		25, 95
	};
	
	public int rowGap = 0;
	public int visibleRows = 5;
	
	public MenuScreen(Main app)
	{
		selectedSlot = -1;
		cursorChar = 0;
		lastRow = -1;
		profileCount = 1;
		rowCount = 5;
		nameLength = 5;
		this.app = app;
		nameBuffer = new StringBuffer(nameLength);
		nameBuffer.append("AAAAA");
		nameChars = new char[profileCount][rowCount][nameLength];
		scores = new int[profileCount][rowCount];
		mainMenu = new Menu();
		newGameItem = new MenuItem(1);
		continueItem = new MenuItem(2);
		highScoresItem = new MenuItem(4);
		musicItem = new MenuItem(3);
		messageItem = new MenuItem(5);
		helpItem = new MenuItem(6);
		exitItem = new MenuItem(7);
		// Continue is added first so it sits at index 0, the item that paint and handleKey hide
		// when there is no save.
		mainMenu.addItem(continueItem);
		mainMenu.addItem(newGameItem);
		mainMenu.addItem(highScoresItem);
		mainMenu.addItem(musicItem);
		mainMenu.addItem(messageItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(exitItem);
		messageMenu = new Menu();
		messageMenu.parentMenu = mainMenu;
		helpMenu = new Menu();
		helpMenu.parentMenu = mainMenu;
		highScoresMenu = new Menu();
		highScoresMenu.parentMenu = mainMenu;
		currentMenu = mainMenu;
		if(!GameScreen.hasSave)
			mainMenu.selected = 1;
		// Runs last because it fills the nameChars and scores arrays allocated above.
		loadScores();
	}
	
}
