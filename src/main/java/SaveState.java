/*
 * Holds a game's progress as eleven ints that write and read stream in the same fixed order, 44
 * bytes in all. Any change to that order or to the field list must be made in both methods, and
 * older saves would then be read wrongly. reset starts a new game by zeroing the counters and
 * setting levelRow, levelIndex and reward to -1.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveState
{
	/**
	 * Stream errors are passed to the caller unhandled.
	 */
	public final void write(DataOutputStream dataoutputstream)
		throws Exception
	{
		dataoutputstream.writeInt(levelRow);
		dataoutputstream.writeInt(levelIndex);
		dataoutputstream.writeInt(character);
		dataoutputstream.writeInt(total);
		dataoutputstream.writeInt(purchases);
		dataoutputstream.writeInt(purchasesSincePayout);
		dataoutputstream.writeInt(lives);
		dataoutputstream.writeInt(step);
		dataoutputstream.writeInt(bonus);
		dataoutputstream.writeInt(hintsShown);
		dataoutputstream.writeInt(reward);
	}
	
	public final void read(DataInputStream datainputstream)
		throws Exception
	{
		levelRow = datainputstream.readInt();
		levelIndex = datainputstream.readInt();
		character = datainputstream.readInt();
		total = datainputstream.readInt();
		purchases = datainputstream.readInt();
		purchasesSincePayout = datainputstream.readInt();
		lives = datainputstream.readInt();
		step = datainputstream.readInt();
		bonus = datainputstream.readInt();
		hintsShown = datainputstream.readInt();
		reward = datainputstream.readInt();
	}
	
	/**
	 * total, step and bonus are left unchanged.
	 */
	public final void reset()
	{
		character = 0;
		purchasesSincePayout = 0;
		purchases = 0;
		lives = 0;
		hintsShown = 0;
		levelRow = -1;
		levelIndex = -1;
		reward = -1;
	}
	
	public int levelRow;
	public int levelIndex;
	public int character;
	public int total;
	public int purchases;
	public int purchasesSincePayout;
	public int lives;
	public int step;
	public int bonus;
	public int hintsShown;
	public int reward;
}
