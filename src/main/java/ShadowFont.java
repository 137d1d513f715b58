/*
 * Wraps the small plain system font and its line height, and draws text either plain or with a
 * one-pixel shadow in shadowColor.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ShadowFont
{

	public final void drawShadowText(Graphics gc, String str, int textColor, int x, int y, int anchor)
	{
		// The shadow goes one pixel right and one pixel right-and-down, and is drawn first so the
		// text in textColor covers it.
		gc.setColor(shadowColor);
		gc.drawString(str, x + 1, y, anchor);
		gc.drawString(str, x + 1, y + 1, anchor);
		
		gc.setColor(textColor);
		gc.drawString(str, x, y, anchor);
	}
	
	public static final void drawText(Graphics gc, String str, int textColor, int x, int y, int anchor)
	{
		gc.setColor(textColor);
		gc.drawString(str, x, y, anchor);
	}
	
	public Font font;
	public int lineHeight;
	public int shadowColor;
	
	public ShadowFont()
	{
		shadowColor = 0xEEEEEE;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = font.getHeight();
	}
}
