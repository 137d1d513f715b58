import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveState
{
	/**
	 * Writes 11 ints, 44 bytes. read() must take them in the same order, and any change here makes
	 * older saves read wrong values.
	 */
	public final void write(DataOutputStream dataoutputstream)
		throws Exception
	{
		dataoutputstream.writeInt(cursorRow);
		dataoutputstream.writeInt(cursorCol);
		dataoutputstream.writeInt(character);
		dataoutputstream.writeInt(total);
		dataoutputstream.writeInt(pending);
		dataoutputstream.writeInt(mode);
		dataoutputstream.writeInt(lives);
		dataoutputstream.writeInt(level);
		dataoutputstream.writeInt(bonus);
		dataoutputstream.writeInt(moves);
		dataoutputstream.writeInt(lastTile);
	}
	
	public final void read(DataInputStream datainputstream)
		throws Exception
	{
		cursorRow = datainputstream.readInt();
		cursorCol = datainputstream.readInt();
		character = datainputstream.readInt();
		total = datainputstream.readInt();
		pending = datainputstream.readInt();
		mode = datainputstream.readInt();
		lives = datainputstream.readInt();
		level = datainputstream.readInt();
		bonus = datainputstream.readInt();
		moves = datainputstream.readInt();
		lastTile = datainputstream.readInt();
	}
	
	/**
	 * total, level and bonus are left unchanged.
	 */
	public final void reset()
	{
		character = 0;
		mode = 0;
		pending = 0;
		lives = 0;
		moves = 0;
		cursorRow = -1;
		cursorCol = -1;
		lastTile = -1;
	}
	
	public int cursorRow;
	public int cursorCol;
	public int character;
	public int total;
	public int pending;
	public int mode;
	public int lives;
	public int level;
	public int bonus;
	public int moves;
	public int lastTile;
}
