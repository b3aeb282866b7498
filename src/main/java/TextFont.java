import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: glyph i is the widths[ i ] wide column at offsets[ i ] of the strip, as high as the
 * strip. A character missing from chars is 0 wide and draws nothing; a space draws nothing.
 */
public class TextFont {

	public int letterSpacing;
	public int lineHeight;

	private Image strip;
	private short[] chars;
	private short[] offsets;
	private byte[] widths;

	public TextFont( Image strip, short[] chars, short[] offsets, byte[] widths, int letterSpacing, boolean flag ) {

		this.strip = strip;
		this.chars = chars;
		this.offsets = offsets;
		this.widths = widths;
		this.letterSpacing = letterSpacing;
		lineHeight = strip.getHeight();
	}

	/** Index of the glyph, or -1. */
	private int glyph( char ch ) {

		for ( int i = chars.length; i-- != 0; )
		{
			if ( chars[ i ] == ch )
			{
				return i;
			}
		}
		return -1;
	}

	int charWidth( char ch ) {

		int i = glyph( ch );
		return ( i < 0 ) ? 0 : widths[ i ];
	}

	/** Each character counts its width plus letterSpacing. */
	int stringWidth( String text, int start, int length ) {

		int width = 0;
		while ( length-- > 0 )
		{
			width += charWidth( text.charAt( start++ ) ) + letterSpacing;
		}
		return width;
	}

	void drawString( Graphics g, int x, int y, String text, int start, int length ) {

		while ( length-- > 0 )
		{
			int i = glyph( text.charAt( start++ ) );
			if ( i >= 0 && chars[ i ] != ' ' )
			{
				KeyState.drawRegion( strip, g, offsets[ i ], 0, widths[ i ], lineHeight, x, y );
			}
			x += ( ( i < 0 ) ? 0 : widths[ i ] ) + letterSpacing;
		}
	}
}
