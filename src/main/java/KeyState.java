import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Full screen canvas with the frame loop, the key bits and the image, region and string loaders.
 */
abstract public class KeyState extends GameCanvas implements Runnable {

	/**
	 * Held key bits, read once a frame: 1 down, 2 up, 4 left, 8 right, 16 fire, 32 left soft key,
	 * 64 right soft key.
	 */
	static int keys;

	// key bits for key codes -1 (up) to -7 (right soft key)
	private static final int keyBits[] = new int[] { 2, 1, 4, 8, 16, 32, 64 };

	// keys held now, keys gone down since the last frame, and those seen by this frame
	private static int heldKeys;
	private static int newKeys;
	private static int pressedKeys;

	static int frameCounter;

	static String gfxPath;
	/** The image pack loadImage reads: gfxPath + imagePack + ".bin". */
	static int imagePack;

	// the frame loop runs while it is this thread
	private static Thread loop;

	public KeyState( App parent ) {

		super( false );
		setFullScreenMode( true );
	}

	/** Moves the screen on by one frame. */
	abstract void update();

	/** Draws the frame into the buffer. */
	abstract void draw( Graphics g );

	public void run() {

		while ( loop == Thread.currentThread() )
		{
			long start = System.currentTimeMillis();

			synchronized ( this )
			{
				// A tap that began and ended since the last frame is still seen by this one.
				pressedKeys = newKeys;
				newKeys = 0;
				keys = heldKeys | pressedKeys;
			}

			update();
			draw( getGraphics() );
			flushGraphics();
			frameCounter++;

			try
			{
				// about 15 frames a second
				Thread.sleep( Math.max( 1, 66 - ( System.currentTimeMillis() - start ) ) );
			}
			catch ( InterruptedException e )
			{
			}
		}
	}

	/** Starts the frame loop. */
	final void start() {

		( loop = new Thread( this ) ).start();
	}

	public void onStop() {

		loop = null;
	}

	public void onResume() {

		start();
	}

	/** The key bit of a key code, 0 for the keys the game does not use. */
	private static int keyBit( int keyCode ) {

		return ( keyCode < 0 && keyCode >= -7 ) ? keyBits[ -1 - keyCode ] : 0;
	}

	protected synchronized void keyPressed( int keyCode ) {

		heldKeys |= keyBit( keyCode );
		newKeys |= keyBit( keyCode );
	}

	protected synchronized void keyReleased( int keyCode ) {

		heldKeys &= ~keyBit( keyCode );
	}

	/** True when the key went down since the last frame. */
	static boolean isKeyPressed( int bit ) {

		return ( pressedKeys & bit ) != 0;
	}

	/** Stores value at index; hands back a larger copy when the array is full. */
	static short[] appendStart( short value, short[] starts, int index ) {

		if ( index >= starts.length )
		{
			short[] larger = new short[ index + 30 ];
			System.arraycopy( starts, 0, larger, 0, starts.length );
			starts = larger;
		}
		starts[ index ] = value;
		return starts;
	}

	/**
	 * Joins entries first..last of the image pack into one PNG. Flags: 0 as stored, 1 mirrored
	 * left-right, 2 flipped top-bottom.
	 */
	Image loadImage( int first, int last, int flags ) {

		try
		{
			DataInputStream in = new DataInputStream( getClass().getResourceAsStream( gfxPath + imagePack + ".bin" ) );
			ByteArrayOutputStream png = new ByteArrayOutputStream();

			// each entry is a short length, then its bytes
			for ( int i = 0; i <= last; i++ )
			{
				byte[] entry = new byte[ in.readShort() ];
				in.readFully( entry );
				if ( i >= first )
				{
					png.write( entry, 0, entry.length );
				}
			}
			in.close();

			Image image = Image.createImage( png.toByteArray(), 0, png.size() );
			if ( flags == 0 )
			{
				return image;
			}
			return Image.createImage( image, 0, 0, image.getWidth(), image.getHeight(), flags == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180 );
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return null;
		}
	}

	static void drawImage( Image image, Graphics g, int x, int y ) {

		g.drawImage( image, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/** Draws the w x h region at srcX, srcY at x, y; the clip is left as it was. */
	static void drawRegion( Image image, Graphics g, int srcX, int srcY, int w, int h, int x, int y ) {

		g.drawRegion( image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/** Reads gfxPath + lang + "/strings.txt", UTF-8, one string a line in text id order. */
	void loadStrings( String lang, String[] strings ) throws IOException {

		DataInputStream in = new DataInputStream( getClass().getResourceAsStream( gfxPath + lang + "/strings.txt" ) );
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ( ( b = in.read() ) != -1 )
		{
			bytes.write( b );
		}
		in.close();

		String text = new String( bytes.toByteArray(), "UTF-8" );
		int start = 0;
		for ( int i = 0; i < strings.length && start < text.length(); i++ )
		{
			int end = text.indexOf( '\n', start );
			if ( end < 0 )
			{
				end = text.length();
			}
			strings[ i ] = text.substring( start, end ).trim();
			start = end + 1;
		}
	}

	/** Shows strings[textId] in a dialog centred on the screen. */
	void showMessage( int textId ) {

		MenuScreen.setupDialog( -1, -1, 200, 46, 0xffc66b, -1, MenuScreen.strings[ textId ] );
	}
}
