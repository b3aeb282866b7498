/*
 * Shared menu and dialog layer for the app's screens, with all state held in static fields so
 * every instance shares one menu, one dialog, one sound group and one pair of bottom buttons. The
 * first constructor call loads the settings and saved slots from record store "/p" and then loads
 * fonts, strings and UI images. Later calls return early. A caller sets up a selector with
 * showMenu or showItemList, which both end in setupDialog. Each frame it reads keys through
 * handleMenuInput or handleSelect, draws through paintMenu (which calls paintDialog), and may call
 * paintButtons and pollButtons. saveData writes state, settings and slots back in the same layout
 * the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses inherit key polling and image loading from KeyState and add menu, dialog, sound and
 * button handling on top.
 */
abstract public class MenuScreen extends KeyState {

	// state
	//	[0] = fLanguage
	//	[1] = fMusicOn
	//	[2] = fSfxVolumeVn
	//	[3] = fVibration
	//	[4] = fSavedPositionsExist
	protected static byte[] state = new byte[ 5 ];


	/** Dialog box. */
	protected static ScrollingText dialogBox = new ScrollingText();


	/** Persistent settings. */
	protected static SaveStore settings = new SaveStore();


	// language codes
	protected static final String langCodes[] = new String[] { "all", "sk", "en", "de", "fr",  "it",  "es", "pt" };


	/**
	 * Filled by loadStrings in the constructor, always with the "en" code (langCodes[2]).
	 */
	public static String[] strings = new String[ 29 ];


	/**
	 * Index 0 uses the full character row of fnt0. Index 1 uses the short row on the same image.
	 * Index 2 uses the short row on fnt1 with its own offset row.
	 */
	public static TextFont[] fonts = new TextFont[ 3 ];

	/**
	 * Row 0 is the full set, whose accented letters are written as code points. Row 1 is digits
	 * plus a few symbols. TextFont reads each row alongside the fontOffsets and charWidths rows
	 * passed with it.
	 */
	private static short fontChars[][] = new short[][] {
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'x',
			':', '/', ' ', '.', ',', '?', '-', 'A', 'B', 'C', 'D', 'E',
			'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
			'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 0xc1, 0xc9,
			0xcd, 0xd3, 0xda, 0xdd, 0x10C, 0x10e, 0x11A, 0x147, 0x158, 0x160,
			0x164, 0x1D3, 0x17D, 0xC4, 0xD6, 0xDC, 0xDF, 0xBF, 0xD4, 0xC2,
			0xC0, 0xD9, 0xCC, 0xE7, 0x13d, '\''
		},

		{
			'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'x', ':', '/', ' '
		}
	};

	/**
	 * Rows 1 and 2 differ only in their 13th entry, so fonts 1 and 2 share the short character row
	 * but place one glyph differently.
	 */
	private static short fontOffsets[][] = new short[][] {
		{
			0x0000, 0x0009, 0x000E, 0x0016, 0x001D, 0x0025, 0x002C, 0x0035, 0x003D, 0x0045, 0x004E, 0x0057, 0x0223, 0x0000, 0x005B, 0x005F, 0x0238, 0x0232, 0x0063, 0x006C,
			0x0075, 0x007D, 0x0087, 0x008F, 0x0097, 0x00A1, 0x00AB, 0x00AF, 0x00B4, 0x00BD, 0x00C5, 0x00D0, 0x00D9, 0x00E3, 0x00EC, 0x00F6, 0x00FF, 0x0105, 0x010D, 0x0116,
			0x011F, 0x012B, 0x0133, 0x013B, 0x0142, 0x014B, 0x0153, 0x0159, 0x0163, 0x016C, 0x0174, 0x017C, 0x0186, 0x018E, 0x0197, 0x01A0, 0x01A6, 0x01AE, 0x01B7, 0x01BE,
			0x01C7, 0x01D1, 0x01DA, 0x01E2, 0x01EF, 0x01F9, 0x0202, 0x020B, 0x0214, 0x021B, 0x022A, 0x023F
		},

		{
			0x0000, 0x0009, 0x000E, 0x0016, 0x001D, 0x0025, 0x002C, 0x0035, 0x003D, 0x0045, 0x004E, 0x0057, 0x0223, 0x0000
		},

		{
			0x0000, 0x0009, 0x000E, 0x0016, 0x001D, 0x0025, 0x002C, 0x0035, 0x003D, 0x0045, 0x004E, 0x0057, 0x005B, 0x0000
		}
	};

	/**
	 * Row 1 repeats the first 14 widths of row 0 and serves both digit fonts.
	 */
	private static byte charWidths[][] = new byte[][] {
		{
			9, 5, 8, 7, 8, 7, 9, 8,
			8, 9, 9, 4, 6, 7, 4, 4,
			7, 6, 9, 9, 8, 10, 8, 8,
			10, 10, 4, 5, 9, 8, 11, 9,
			10, 9, 10, 9, 6, 8, 9, 9,
			12, 8, 8, 7, 9, 8, 6, 10,
			9, 8, 8, 10, 8, 9, 9, 6,
			8, 9, 7, 9, 10, 9, 8, 7,
			10, 9, 9, 9, 7, 8, 8, 3
		},

		{
			9, 5, 8, 7, 8, 7, 9, 8,
			8, 9, 9, 4, 6, 7
		}
	};


	// scrollbar images
	protected static Image scrollArrows[] = new Image[ 2 ];


	// spinner data
	private static Image spinnerImage;
	/**
	 * -1 hides the spinner; 0 to 2 is the next frame drawn by drawSpinner.
	 */
	private static byte spinnerFrame = -1;
	private static int spinnerX;
	protected static int spinnerY;
	private static int dialogTimer;

	/**
	 * Fourteen length-prefixed slots; null as a whole when no saved positions exist, and a single
	 * entry stays null when its stored length is 0.
	 */
	protected static byte[][] savedData;


	/**
	 * playSoundGroup picks ".mid" for type 0 and ".wav" otherwise; onResume restarts the first
	 * sound in the loaded group whose flags have bit 4 set.
	 */
	private static byte soundTable[][] = new byte[][] {
		// { sound id, type (0 = midi), flags }
		{ 0, 0, 4 },
		{ 1, 0, 0 },
		{ 2, 0, 0 },
		{ 3, 0, 4 },
		{ 4, 0, 4 },
		{ 5, 0, 4 },
		{ 6, 0, 4 }
	};

	/**
	 * Each row lists soundTable indices loaded together; the position in the row is the index
	 * later passed to soundPlayer.play.
	 */
	protected static byte soundGroups[][] = new byte[][] {
		{
			0
		},

		{
			3,
			2
		},
		{
			1
		}
	};

	public static SoundPlayer soundPlayer = new SoundPlayer( 1 );
	/**
	 * state[1] stores an index into this table, not a percentage.
	 */
	protected static final byte volumeLevels[] = new byte[] { 0, 33, 66, 100 };

	/**
	 * -1 means no group is loaded; playSoundGroup and onResume compare against it.
	 */
	protected static int currentSoundGroup = -1;

	// image regions { x, width } for menu items
	private static final short itemRegions[][][] = new short[][][] {
		{ { 0, 128 }, { 128, 174 }, { 302, 180 }, { 482, 158 }, { 640, 153 }, { 793, 97 } },
		{ { 0, 94 }, { 94, 47 }, { 141, 67 }, { 208, 24 }, { 232, 24 }, { 256, 24 }, { 280, 24 } },
		{ { 0, 27 }, { 27, 29 }, { 56, 23 } },
		{ { 0, 128 }, { 128, 158 }, { 286, 154 }, { 440, 177 } }
	};

	/**
	 * Per menu, the mnuN.png numbers loaded into menuImages; the same number selects the
	 * itemRegions row. Example: menu 1 item 0 {1,0,4,0,3,0,4,0,5,0,6} draws its label from slot 1
	 * (mnu2, region {0,27}) and its four levels from slot 0 (mnu1, regions 3 to 6).
	 */
	private static final byte menuImageIds[][] = new byte[][] {
		{ 0 },
		{ 1, 2 },
		{ 3 }
	};

	/**
	 * {image, item id, sub-levels count, then {image, item id} per sub-level}
	 */
	private static byte menuItems[][][] = new byte[][][] {
		{ { 0, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 }, { 0, 4, 0 }, { 0, 5, 0 } },

		{ { 1, 0, 4, 0, 3, 0, 4, 0, 5, 0, 6 }, { 1, 2, 2, 0, 1, 0, 2 }, { 0, 0, 0 } },
		{ { 0, 0, 0 }, { 0, 1, 0 }, { 0, 2, 0 }, { 0, 3, 0 } }
	};

	// select and deselect arrows for menu
	protected static Image iconImages[] = new Image[ 6 ];
	/**
	 * Slot 0 belongs to the previous-item key and slot 1 to the next-item key; a move sets the
	 * slot to 6 and each handleMenuInput call counts it down, and while non-zero paintMenu draws
	 * the pressed arrow image.
	 */
	private static byte[] repeatTimers = new byte[ 2 ];

	// menu images
	private static Image[] menuImages;
	/**
	 * -1 when no image menu is active, as with showItemList, so paintMenu draws only the arrows.
	 */
	private static int currentMenu = -1;

	protected static int selectedItem;
	/**
	 * Current level per item, allocated only when some item of the menu has sub-levels; otherwise
	 * null.
	 */
	protected static byte[] itemLevels;
	private static int itemCount;
	/**
	 * Bit i enables item i, so items 24 and above cannot be enabled; bit 0x1000000 stops
	 * wrap-around at both ends. The default 0xffffff enables items 0 to 23 with wrapping.
	 */
	protected static int enabledMask;


	// dialog
	protected static short dialogX;
	protected static short dialogY;
	protected static short dialogWidth;
	private static short dialogHeight;

	private static int dialogColor;

	protected static Image dialogImage;
	/**
	 * -1 means no dialog image; setupDialog reloads the image only when the id changes.
	 */
	protected static byte dialogImageId = -1;
	protected static Image frameTile;

	/**
	 * Bit 1 requests a full repaint, bit 2 marks scrolling text present, and bit 16 selects the
	 * menu style without the bottom tile strip.
	 */
	protected static int dialogFlags;

	// bottom buttons
	private static Image[] buttonIcons = new Image[ 2 ];
	/**
	 * -1 hides a button; slot 0 becomes 1 once its icon is loaded, and slot 1 holds the rightImgId
	 * whose icons are loaded.
	 */
	private static byte[] buttonState = new byte[ 2 ];

	private static int buttonColor;

	///////////////////////////////////////////////////////////////////////

	public MenuScreen( App parent ) throws IOException {

		super( parent );

		// The statics are shared, so only the first instance loads them.
		if ( gfxPath != null )
		{
			return;
		}

		gfxPath = "/gfx_A/";

		RecordStore recordStore = null;
		DataInputStream inputStream = null;

		try
		{
			// Passing true creates the store if missing; a fresh store then has no record 1, and
			// getRecord throws into the defaults branch.
			recordStore = RecordStore.openRecordStore( "/p", true );
			// restore saved settings
			inputStream = new DataInputStream( new ByteArrayInputStream( recordStore.getRecord( 1 ) ) );
			inputStream.readFully( state );
			settings.read( inputStream );

			if ( state[ 4 ] != 0 )
			{
				savedData = new byte[ 14 ][];
				for ( int i = 0; i < 14; i++ )
				{
					short len = inputStream.readShort();
					if ( len == 0 )
					{
						continue;
					}
					savedData[i] = new byte[ len ];
					inputStream.readFully( savedData[i] );
				}
			}
		}
		catch ( Exception e )
		{
			// invalid or missing data: defaults
			state[ 0 ] = 0;
			// state[4] is left as read, but saveData recomputes it from savedData before writing.
			state[ 2 ] = 2;
			state[ 3 ] = 0;
			state[ 1 ] = 2;
			savedData = null;
		}
		finally
		{
			try
			{
				if ( inputStream != null )
				{
					inputStream.close();
				}
				if ( recordStore != null )
				{
					recordStore.closeRecordStore();
				}
			}
			catch ( Exception e )
			{
			}
		}

		// The language byte is overwritten whatever was read, and strings always load for
		// langCodes[2].
		state[ 0 ] = 0xf;
		loadStrings( langCodes[ 2 ], strings );
		Image fontImage = Image.createImage( "/gfx_A/fnt0.png" );
		fonts[ 0 ] = new TextFont( fontImage, fontChars[ 0 ], fontOffsets[ 0 ], charWidths[ 0 ], 0, false );
		fonts[ 1 ] = new TextFont( fontImage, fontChars[ 1 ], fontOffsets[ 1 ], charWidths[ 1 ], 0, true );
		fonts[ 2 ] = new TextFont( Image.createImage( "/gfx_A/fnt1.png" ), fontChars[ 1 ], fontOffsets[ 2 ], charWidths[ 1 ], 0, true );
		buttonState[ 1 ] = buttonState[ 0 ] = -1;
		// loadImage calls after this read from pack 60; setButtons later switches to pack 61.
		imagePack = 60;
		frameTile = loadImage( 1, 2, 0 );
		scrollArrows[ 0 ] = loadImage( 3, 4, 0 );
		scrollArrows[ 1 ] = loadImage( 3, 4, 2 );
		// Icons 0 and 1 are the previous-item arrow at rest and pressed, 2 and 3 the next-item
		// arrow; paintMenu draws 5 before and 4 after a sub-level label.
		iconImages[ 0 ] = loadImage( 5, 6, 0 );
		iconImages[ 1 ] = loadImage( 7, 8, 0 );
		iconImages[ 2 ] = loadImage( 5, 6, 1 );
		iconImages[ 3 ] = loadImage( 7, 8, 1 );
		iconImages[ 4 ] = loadImage( 9, 10, 0 );
		iconImages[ 5 ] = loadImage( 9, 10, 2 );
		spinnerImage = loadImage( 11, 12, 0 );
	}

	public final void onStop() {
		super.onStop();
		soundPlayer.release();
	}

	public void onResume() {

		super.onResume();

		if ( currentSoundGroup != -1 )
		{
			// in order to refresh sound data
			int i = currentSoundGroup;
			currentSoundGroup = -1;
			playSoundGroup( i );

			// resume sound group sound, if any
			for ( i = 0; currentSoundGroup >= 0 && i < soundGroups[ currentSoundGroup ].length; ++i )
			{
				if ( ( soundTable[ soundGroups[ currentSoundGroup ][ i ] ][ 2 ] & 4 ) != 0 )
				{
					soundPlayer.play( i, -1 );
					break;
				}
			}
		}
	}

	protected final void show( int textId, boolean animate ) {

		showMessage( textId );
		dialogTimer = 0;

		if ( animate )
		{
			// The spinner is placed at a fixed spot and starts from frame 0.
			spinnerFrame = 0;
			spinnerX = 209;
			spinnerY = 261;
		}
		else
		{
			spinnerFrame = -1;
		}
	}

	/**
	 * Draws the next spinner frame, if the spinner is shown.
	 */
	public static void drawSpinner( Graphics g ) {

		if ( spinnerFrame < 0 )
		{
			return;
		}

		// The strip holds 21x29 frames side by side; frames cycle 0, 1, 2.
		drawRegion( spinnerImage, g, 21 * spinnerFrame, 0, 21, 29, spinnerX, spinnerY );

		if ( ++spinnerFrame == 3 )
		{
			spinnerFrame = 0;
		}
	}

	public static void saveData() {

		RecordStore recordStore = null;
		DataOutputStream outputStream = null;
		try
		{
			recordStore = RecordStore.openRecordStore( "/p", true );
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			outputStream = new DataOutputStream( byteOut );

			// state
			state[ 4 ] = (byte) ( savedData != null ? 1 : 0 );
			outputStream.write( state, 0, state.length );
			// settings
			settings.write( outputStream );

			// game data
			if ( savedData != null )
			{
				for ( int i = 0; i < 14; ++i)
				{
					// Empty slots are written as length 0, which the constructor reads back as
					// null.
					int len = ( savedData[ i ] != null ) ? savedData[ i ].length : 0;
					outputStream.writeShort( len );
					if ( len != 0 )
					{
						outputStream.write( savedData[ i ], 0, len );
					}
				}
			}

			// save to rms
			byte[] buff = byteOut.toByteArray();
			// The first save adds the record, which becomes id 1 in a new store; later saves
			// overwrite record 1. Any exception is ignored.
			if ( recordStore.getNumRecords() != 0 )
			{
				recordStore.setRecord( 1, buff, 0, buff.length );
			}
			else
			{
				recordStore.addRecord( buff, 0, buff.length );
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( outputStream != null )
				{
					outputStream.close();
				}
				if ( recordStore != null )
				{
					recordStore.closeRecordStore();
				}
			}
			catch ( Exception e )
			{
			}
		}
	}

	protected static void playSoundGroup( int soundGroup ) {

		// Asking for the loaded group again does nothing; passing -1 only stops and releases.
		if ( currentSoundGroup == soundGroup )
		{
			return;
		}

		soundPlayer.stop();

		if ( currentSoundGroup >= 0 )
		{
			currentSoundGroup = -1;
			soundPlayer.release();
		}

		if ( soundGroup >= 0 )
		{
			boolean loaded = false;
			// With music level 0 nothing loads, currentSoundGroup stays -1 and the player is
			// disabled.
			if ( state[ 1 ] != 0 )
			{
				byte[] soundsIds = soundGroups[ soundGroup ];
				int soundsCount = soundsIds.length;
				String[] names = new String[ soundsCount ];
				byte[] types = new byte[ soundsCount ];
				byte[] repeatCounts = new byte[ soundsCount ];

				// Fills the arrays back to front. Example: group 1 lists {3, 2} and gives
				// "/sfx_C/A/3.mid" and "/sfx_C/A/2.mid"; repeatCounts stay all zero.
				while ( soundsCount-- != 0 )
				{
					byte[] snd = soundTable[ soundsIds[ soundsCount ] ];
					names[ soundsCount ] = "/sfx_C/A/" + snd[ 0 ] + ( ( ( types[ soundsCount ] = snd[ 1 ] ) == 0 ) ? ".mid" : ".wav" );
				}

				loaded = true;
				soundPlayer.load( names, types, repeatCounts );
				currentSoundGroup = soundGroup;
			}
			soundPlayer.setEnabled( loaded );
		}
	}

	protected final void showMenu( int index, int y, int color ) throws IOException {

		// Images, levels and selection reset only when the menu changes; the dialog frame is set
		// up again on every call.
		if ( index != currentMenu )
		{

			clearMenu();

			currentMenu = index;
			menuImages = new Image[ menuImageIds[ index ].length ];

			for ( int i = 0; i < menuImages.length; ++i )
			{
				menuImages[ i ] = Image.createImage( "/gfx_A/" + langCodes[ 2 ] + '/' + "mnu" + menuImageIds[ index ][ i ] + ".png" );
			}

			// One item with sub-levels is enough to allocate levels for the whole menu, all
			// starting at 0.
			for ( int i = menuItems[ index ].length; i-- != 0; )
			{
				if ( menuItems[ index ][ i ][ 2 ] != 0 )
				{
					itemLevels = new byte[ menuItems[ index ].length ];
					break;
				}
			}

			selectedItem = 0;
			itemCount = menuItems[ index ].length;
			enabledMask = 0xffffff;
		}
		// setupDialog resets dialogFlags to 1, so bit 16 must be set after it.
		setupDialog( 10, y, 220, 38, color, -1, null );
		dialogFlags |= 16;
	}

	protected final void showItemList( int itemCount, int id, int color ) {

		clearMenu();

		this.itemCount = itemCount;
		selectedItem = 0;
		enabledMask = 0xffffff;
		setupDialog( 10, 246, 220, 38, color, -1, null );
		dialogFlags |= 16;
	}

	private static void clearMenu() {

		menuImages = null;
		currentMenu = -1;

		itemLevels = null;

		itemCount = 0;
	}

	/**
	 * Returns 0 for nothing or a move, 1 for select on an item without sub-levels, and 2 when a
	 * sub-level changed. At least one item below itemCount must be enabled, or the skip loops
	 * never end.
	 */
	protected static int handleMenuInput() {

		int sound = 0;
		int event = 0;

		for ( int i = 2; i-- != 0; )
		{
			if ( repeatTimers[ i ] != 0 )
			{
				--repeatTimers[ i ];
			}
		}

		if ( isKeyPressed( 4 ) )
		{
			// previous item
			int newItem = selectedItem;
			if ( ( enabledMask & 0x1000000 ) != 0 && selectedItem == 0 )
			{
				// no wrap-around
				return sound;
			}
			// Example: itemCount 3, item 1 disabled (mask 0xfffffd), selected 0; the step wraps to
			// 2, which is enabled, so item 2 is selected. Moving next from 0 skips item 1 to land
			// on 2.
			if ( newItem-- == 0 )
			{
				if ( ( enabledMask & 0x1000000 ) != 0 )
				{
					return sound;
				}
				newItem = itemCount - 1;
			}

			while ( ( enabledMask & ( 1 << newItem ) ) == 0 )
			{
				if ( newItem-- == 0 )
				{
					if ( ( enabledMask & 0x1000000 ) != 0 )
					{
						return sound;
					}
					newItem = itemCount - 1;
				}
			}

			selectedItem = newItem;
			repeatTimers[ 0 ] = 6;
		}
		else if ( isKeyPressed( 8 ) )
		{
			// next item
			int newItem = selectedItem;
			++newItem;
			if ( newItem == itemCount )
			{
				if ( ( enabledMask & 0x1000000 ) != 0 )
				{
					// no wrap-around
					return sound;
				}
				newItem = 0;
			}

			while ( ( enabledMask & ( 1 << newItem ) ) == 0 )
			{
				++newItem;
				if ( newItem == itemCount )
				{
					if ( ( enabledMask & 0x1000000 ) != 0 )
					{
						// no wrap-around
						return sound;
					}
					newItem = 0;
				}
			}

			selectedItem = newItem;
			repeatTimers[ 1 ] = 6;
		}
		else if ( isKeyPressed( 16 ) )
		{
			// select
			if ( currentMenu < 0 || menuItems[ currentMenu ][ selectedItem ][ 2 ] == 0 )
			{
				event = 1;
			}
		}
		else
		{
			byte itemLevelCount;

			if ( currentMenu >= 0 && ( itemLevelCount = menuItems[ currentMenu ][ selectedItem ][ 2 ] ) != 0 )
			{
				if ( isKeyPressed( 2 ) )
				{
					// Levels wrap: with 4 levels, 3 steps forward to 0 and 0 steps back to 3.
					if ( ++itemLevels[ selectedItem ] == itemLevelCount )
					{
						itemLevels[ selectedItem ] = 0;
					}
					event = 2;
				}
				else if ( isKeyPressed( 1 ) )
				{
					if ( itemLevels[ selectedItem ]-- == 0 )
					{
						itemLevels[ selectedItem ] = (byte) ( itemLevelCount - 1 );
					}
					event = 2;
				}
			}
		}
		return event;
	}

	protected final void paintMenu( Graphics g ) {

		paintDialog( g );

		g.setColor( dialogColor );
		g.fillRect( dialogX + 10, dialogY + 2, dialogWidth - 20, dialogHeight - 4 );

		// frameCounter % 6 maps to 0,1,2,3,2,1, so the arrows bob inward by 3 - wi pixels; an
		// arrow stays still at an end when wrap-around is off.
		int wi = ( frameCounter % 6 );
		wi = ( wi >= 3 ) ? ( 3 - ( wi - 3 ) ) : wi;

		// select arrows
		Image arrows = iconImages[ repeatTimers[ 0 ] == 0 ? 0 : 1 ];
		int y = dialogY + ( 38 - arrows.getHeight() ) / 2;
		int x = dialogX + 10;
		x = ( ( enabledMask & 0x1000000 ) == 0 || selectedItem != 0 ) ? ( x + ( 3 - wi ) ) : x;
		drawImage( arrows, g, x, y );

		x = dialogX + dialogWidth - 10 - arrows.getWidth();
		x = ( ( enabledMask & 0x1000000 ) == 0 || selectedItem != itemCount - 1 ) ? ( x - ( 3 - wi ) ) : x;
		drawImage( iconImages[ repeatTimers[ 1 ] == 0 ? 2 : 3 ], g, x, y );

		if ( currentMenu < 0 )
		{
			return;
		}

		byte[] itemDesc = menuItems[ currentMenu ][ selectedItem ];
		short[] region = itemRegions[ menuImageIds[ currentMenu ][ itemDesc[ 0 ] ] ][ itemDesc[ 1 ] ];
		Image imgTxt = menuImages[ itemDesc[ 0 ] ];

		int imgTxtHeight = imgTxt.getHeight();

		// An item without levels is centered in the fixed 220-pixel width and 38-pixel height.
		if ( itemDesc[ 2 ] == 0 )
		{
			drawRegion( imgTxt, g, region[ 0 ], 0, region[ 1 ], imgTxtHeight, dialogX + ( 220 - region[ 1 ] ) / 2, dialogY + ( 38 - imgTxtHeight ) / 2 );
			return;
		}

		// x is reused as the index of the level pair, 3 + 2 * level; level 2 reads entries 7 and
		// 8.
		short[] region2 = itemRegions[ menuImageIds[ currentMenu ][ itemDesc[ x = 3 + ( itemLevels[ selectedItem ] << 1 ) ] ] ][ itemDesc[ x + 1 ] ];
		// The width adds the label, two icon widths and gaps of 8, 2 and 2, so the label, icon 5,
		// level label and icon 4 are centered as one row.
		int width = region[ 1 ] + ( iconImages[ 4 ].getWidth() << 1 ) + 8 + 4 + region2[ 1 ];

		x = dialogX + ( dialogWidth - width ) / 2;
		width = region[ 1 ] + x;
		drawRegion( imgTxt, g, region[ 0 ], 0, region[ 1 ], imgTxtHeight, x, dialogY + ( dialogHeight - imgTxtHeight ) / 2 );

		imgTxtHeight = ( imgTxt = menuImages[ itemDesc[ 3 + ( itemLevels[ selectedItem ] << 1 ) ] ] ).getHeight();
		y = dialogY + ( dialogHeight - imgTxtHeight ) / 2;
		// Icon 5 is bottom-aligned with the level label; width walks right as each piece is drawn.
		drawImage( iconImages[ 5 ], g, width += 8, y + imgTxtHeight - iconImages[ 5 ].getHeight() );
		drawRegion( imgTxt, g, region2[ 0 ], 0, region2[ 1 ], imgTxtHeight, width += iconImages[ 5 ].getWidth() + 2, y );
		drawImage( iconImages[ 4 ], g, width += region2[ 1 ] + 2, y );
	}

	protected final int handleSelect() {

		byte value;
		int event;

		// Only a non-zero event from handleMenuInput acts; the return is 1 only when item 2 is
		// chosen.
		if ( ( event = handleMenuInput() ) != 0 )
		{
			switch ( selectedItem )
			{
				case 0: // music volume

					// The music level lives in state[1] as an index into volumeLevels (0, 33, 66,
					// 100).
					value = state[ 1 ];
					// Channel selectedItem is 0 here, and the new level is stored in state[1]
					// before it indexes volumeLevels.
					soundPlayer.setVolume( selectedItem, volumeLevels[ state[ 1 ] = itemLevels[ selectedItem ] ] );

					// When music was off, no group may be loaded, so one is loaded (group 0 in
					// App.mode 1, else 1) and sound 0 is started.
					if ( value == 0 )
					{
						if ( currentSoundGroup == -1 )
						{
							playSoundGroup( ( App.mode == 1 ) ? 0 : 1 );
						}
						soundPlayer.play( 0, -1 );
					}
					break;

				case 1: // vibration

					state[ 3 ] = itemLevels[ 1 ];

					// vibrate(1000) runs only when the stored level becomes 0.
					if ( state[ 3 ] == 0 )
					{
						App.instance.iDisplay.vibrate( 1000 );
					}
					break;

				case 2:
					return 1;

				default:
					break;
			}
		}

		return 0;
	}

	/**
	 * A negative x or y centers the dialog on the 240x300 screen. A non-negative imageId reserves
	 * the top 56 pixels for the image, and non-null text sets up the scrolling box.
	 */
	static void setupDialog( int x, int y, int width, int height, int color, int imageId, String text ) {

		try
		{
			if ( imageId >= 0 )
			{
				if ( imageId != dialogImageId )
				{
					dialogImage = null;
					dialogImage = Image.createImage( "/gfx_A/dlgImg" + imageId + ".png" );
				}
			}
			else
			{
				dialogImage = null;
			}

			dialogImageId = (byte) imageId;
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}

		if ( x < 0 )
		{
			x = ( 240 - width ) / 2;
		}
		if ( y < 0 )
		{
			if ( dialogImage != null )
			{
				// Centering counts only the part of the image above the 56-pixel band. Example:
				// height 100 and image 80 give h 124 and y = 88 + 24 = 112.
				int h = height + dialogImage.getHeight() - 56;
				y = ( 300 - h ) / 2 + ( dialogImage.getHeight() - 56 );
			}
			else
			{
				y = ( 300 - height ) / 2;
			}
		}

		dialogX = (short) x;
		dialogY = (short) y;
		dialogWidth = (short) width;
		dialogHeight = (short) height;
		// Every setup starts a full repaint and clears the text and menu-style bits.
		dialogFlags = 1;

		dialogColor = color;

		if ( text != null )
		{
			dialogBox.setText( text, fonts[ 0 ], dialogWidth - 16 );
			// The text keeps an 8-pixel margin on each side; with an image it starts below the
			// 56-pixel band.
			int textHeight = dialogHeight - 16;
			int textY = dialogY + 8;
			if ( imageId >= 0 )
			{
				textHeight -= 56;
				textY += 56;
			}
			if ( dialogBox.getTextHeight() > textHeight )
			{
				// leave room for the scroll arrows
				int arrowSpace;
				// When the text overflows, it is moved down by one arrow height plus 4 and
				// shortened by twice that, leaving a gap above and below.
				textY += arrowSpace = scrollArrows[ 0 ].getHeight() + 4;
				textHeight -= ( arrowSpace << 1 );
			}
			dialogBox.setPosition( dialogX + 8, textY, textHeight );
			dialogFlags |= 2;
		}
	}

	static void paintDialog( Graphics g ) {

		// Redraws only on a requested repaint or pending text changes, and clears the repaint bit
		// so the frame is not redrawn every frame.
		if ( ( dialogFlags & 1 ) != 0 || ( ( dialogFlags & 2 ) != 0 && ScrollingText.needsRepaint() ) )
		{

			dialogFlags &= ~1;

			g.setClip( 0, 0, 240, 300 );
			g.setColor( dialogColor );
			g.fillRect( dialogX + 2, dialogY + 2, dialogWidth - 4, dialogHeight - 4 );

			int x, y, wi, he, x2;

			if ( ( dialogFlags & 16 ) == 0 )
			{
				// draw bottom
				y = dialogY + dialogHeight - 2 - ( he = frameTile.getHeight() );
				x = dialogX + 2;
				wi = frameTile.getWidth();
				x2 = dialogX + dialogWidth - 2;

				while ( x < x2 )
				{
					// The last tile is narrowed so the strip ends at the inner right edge.
					if ( x2 - x < wi )
					{
						wi = x2 - x;
					}
					drawRegion( frameTile, g, 0, 0, wi, he, x, y );
					x += wi;
				}
				g.setClip( 0, 0, 240, 300 );
			}
			// draw cuts
			x = dialogX;
			y = dialogY;
			wi = dialogWidth;
			he = dialogHeight;

			// A two-pixel black border; each corner is cut by a three-line diagonal so it stays
			// open.
			g.setColor( 0 );

			// top
			g.drawLine( x + 4, y, x + wi - 5, y );
			g.drawLine( x + 4, y + 1, x + wi - 5, y + 1 );

			// bottom
			g.drawLine( x + 4, y + he - 2, x + wi - 5, y + he - 2 );
			g.drawLine( x + 4, y + he - 1, x + wi - 5, y + he - 1 );

			// left
			g.drawLine( x, y + 4, x, y + he - 5 );
			g.drawLine( x + 1, y + 4, x + 1, y + he - 5 );

			// right
			g.drawLine( x + wi - 2, y + 4, x + wi - 2, y + he - 5 );
			g.drawLine( x + wi - 1, y + 4, x + wi - 1, y + he - 5 );

			// top left cut
			g.drawLine( x, y + 3, x + 3, y );
			g.drawLine( x + 1, y + 3, x + 3, y + 1 );
			g.drawLine( x + 2, y + 3, x + 3, y + 2 );

			// bottom left cut
			y = y + ( he - 1 );
			g.drawLine( x, y - 3, x + 3, y );
			g.drawLine( x + 1, y - 3, x + 3, y - 1 );
			g.drawLine( x + 2, y - 3, x + 3, y - 2 );

			// bottom right cut
			x = x + ( wi - 1 );
			g.drawLine( x, y - 3, x - 3, y );
			g.drawLine( x - 1, y - 3, x - 3, y - 1 );
			g.drawLine( x - 2, y - 3, x - 3, y - 2 );

			// top right cut
			y = dialogY;
			g.drawLine( x, y + 3, x - 3, y );
			g.drawLine( x - 1, y + 3, x - 3, y + 1 );
			g.drawLine( x - 2, y + 3, x - 3, y + 2 );

			if ( dialogImageId != -1 )
			{
				// The image is bottom-aligned to the 56-pixel band at the top of the dialog.
				drawImage( dialogImage, g, dialogX + ( dialogWidth - dialogImage.getWidth() ) / 2, dialogY + 56 - dialogImage.getHeight() );
			}

			if ( ( dialogFlags & 2 ) != 0 )
			{
				dialogBox.paint( g );

				if ( dialogBox.canScrollUp() )
				{
					Image up = scrollArrows[ 0 ];
					drawImage( up, g, dialogX + ( dialogWidth - up.getWidth() ) / 2, dialogBox.top - 4 - up.getHeight() );
				}
				if ( ScrollingText.hasMoreLines() )
				{
					Image down = scrollArrows[ 1 ];
					drawImage( down, g, dialogX + ( dialogWidth - down.getWidth() ) / 2, dialogBox.top + dialogBox.extent + 4 );
				}
			}
		}
	}

	/**
	 * The left icon is loaded once and kept; the right icons reload only when rightImgId changes,
	 * and -1 hides the right button.
	 */
	protected final void setButtons( int flags, int rightImgId, int smkColor ) {
		// Icons for button 1 are at rightImgId * 2 and rightImgId * 2 + 1; id 2 loads 4 and 5.
		imagePack = 61;
		if ( buttonState[ 0 ] != 1 )
		{
			buttonIcons[ 0 ] = loadImage( 2, 3, 0 );
		}
		buttonState[ 0 ] = 1;
		if ( rightImgId != -1 && buttonState[ 1 ] != rightImgId )
		{
			buttonIcons[ 1 ] = loadImage( rightImgId << 1, ( rightImgId << 1 ) + 1, 0 );
		}
		buttonState[ 1 ] = (byte) rightImgId;
		buttonColor = smkColor;
	}

	protected static int pollButtons() {

		// Key 32 maps to the left button (1) and key 64 to the right (2); the left button wins
		// when both are pressed.
		if ( buttonState[ 0 ] != -1 && isKeyPressed( 32 ) )
		{
			return 1;
		}

		if ( buttonState[ 1 ] != -1 && isKeyPressed( 64 ) )
		{
			return 2;
		}
		return 0;
	}

	protected static void paintButtons( Graphics g ) {

		if ( buttonState[ 0 ] >= 0 )
		{
			g.setClip( 0, 0, 240, 300 );
			g.setColor( buttonColor );
			// Each panel is 76x32 at the bottom edge, with a two-pixel top line and bevelled inner
			// corner; the right panel mirrors the left at x 164.
			g.fillRect( 0, 266 + 2, 76, 32 );
			g.setColor( 0 );
			g.drawLine( 0, 266, 74, 266 );
			g.drawLine( 77, 269, 77, 269 + 30 );
			g.drawLine( 74, 266, 77, 269 );
			g.drawLine( 0, 266 + 1, 74, 266 + 1 );
			g.drawLine( 76, 269, 76, 269 + 30 );
			g.drawLine( 74, 266 + 1, 76, 269 );
			drawImage( buttonIcons[ 0 ], g, ( 78 - buttonIcons[ 0 ].getWidth() ) / 2 - 2, 266 + ( 34 - buttonIcons[ 0 ].getHeight() ) / 2 + 2 );
		}

		if ( buttonState[ 1 ] >= 0 )
		{
			g.setClip( 0, 0, 240, 300 );
			g.setColor( buttonColor );
			g.fillRect( 240 - 76, 266 + 2, 76, 32 );
			g.setColor( 0 );
			g.drawLine( 165, 266, 239, 266 );
			g.drawLine( 162, 269, 162, 269 + 30 );
			g.drawLine( 165, 266, 162, 269 );
			g.drawLine( 165, 266 + 1, 239, 266 + 1 );
			g.drawLine( 163, 269, 163, 269 + 30 );
			g.drawLine( 165, 266 + 1, 163, 269 );
			drawImage( buttonIcons[ 1 ], g, 162 + ( 78 - buttonIcons[ 1 ].getWidth() ) / 2 + 2, 266 + ( 34 - buttonIcons[ 1 ].getHeight() ) / 2 + 2 );
		}
	}

	/**
	 * State for updateScroll: position moves toward limit with speed, speed grows by acceleration
	 * up to speedThreshold, and the motion bounces at limit.
	 */
	protected int speedThreshold;
	protected int speed;
	protected int acceleration;
	protected int position;
	protected int limit;

	/** Advances the bouncing movement; returns 0 once it has stopped, 1 otherwise. */
	protected final int updateScroll() {

		// Example: acceleration 2, threshold 6, start 0, limit 10 gives positions 2, 6, 10 (speed
		// -4), 6, 4, 6, 10 (speed -2), 8, 10. The last bounce leaves speed 0 and returns 0.
		if ( speed >= 0 )
		{
			if ( speed < speedThreshold )
			{
				speed += acceleration;
			}
			position += speed;
			if ( position >= limit )
			{
				position = limit;
				// The bounce loses one acceleration step, so each return trip is shorter until the
				// reflected speed is exactly 0.
				if ( ( speed = -( speed - acceleration ) ) == 0 )
				{
					return 0;
				}
			}
		}
		else
		{
			// While moving back, acceleration raises speed toward 0, after which the forward
			// branch resumes.
			position += speed;
			speed += acceleration;
		}
		return 1;
	}
}
