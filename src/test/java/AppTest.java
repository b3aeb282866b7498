import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * In the order the method names set, on App in MicroEmulator's headless phone (large device,
 * memory record stores); keys go in through the display as the phone sends them. Then the text
 * rules.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class AppTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	// where the main menu stands as soon as the phone has started App
	static int startY;

	@BeforeClass
	public static void startPhone() {

		Headless.main( new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "App" } );
		assertNotNull( App.instance );
		startY = MenuScreen.dialogY;
	}

	static DisplayAccess display() {

		return MIDletBridge.getMIDletAccess( App.instance ).getDisplayAccess();
	}

	/** Waits for n frames of the loop. */
	static void frames( int n ) {

		int end = KeyState.frameCounter + n;
		for ( long until = System.currentTimeMillis() + 5000; KeyState.frameCounter < end; )
		{
			if ( System.currentTimeMillis() > until )
			{
				fail( "the frame loop stopped" );
			}
			Thread.yield();
		}
	}

	/** Presses and releases a key between two frames, then lets the screen see it. */
	static void tap( int keyCode ) {

		display().keyPressed( keyCode );
		display().keyReleased( keyCode );
		frames( 3 );
	}

	static boolean running() {

		return ( (Common) MIDletBridge.getMicroEmulator() ).getLauncher().getCurrentMIDlet() == App.instance;
	}

	/** Exit from the main menu with the right soft key, as a user does. */
	static void exit() throws Exception {

		display().keyPressed( RIGHT_SOFT );
		display().keyReleased( RIGHT_SOFT );
		for ( long until = System.currentTimeMillis() + 5000; running(); Thread.sleep( 10 ) )
		{
			assertTrue( "the MIDlet ends", System.currentTimeMillis() < until );
		}
	}

	/** Starts App again, as the phone does in a new VM: nothing kept from the last run but its records. */
	static void restart() {

		KeyState.gfxPath = null;
		MenuScreen.currentSoundGroup = -1;
		( (Common) MIDletBridge.getMicroEmulator() ).initMIDlet( true );
		assertTrue( running() );
		frames( 2 );
	}

	static byte[] record() throws Exception {

		RecordStore rs = RecordStore.openRecordStore( "/p", true );
		byte[] data = rs.getRecord( 1 );
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void test1Start() {

		assertEquals( 1, App.mode );
		assertTrue( MenuScreen.strings[ MainMenu.TEXT_HELP ].startsWith( "HELP" ) );
		assertEquals( 14, MenuScreen.fonts[ 2 ].lineHeight );
		// menu music, looping, at the level of the (default) settings
		assertEquals( 0, MenuScreen.currentSoundGroup );
		assertEquals( Player.STARTED, MenuScreen.soundPlayer.players[ 0 ].getState() );
		assertEquals( 66, MenuScreen.soundPlayer.levels[ 0 ] );

		// the menu drops in from above, bounces back up and comes to rest
		assertTrue( startY < 100 );
		int y = MenuScreen.dialogY, bounces = 0;
		for ( int i = 0; i < 45; i++ )
		{
			frames( 1 );
			bounces += ( MenuScreen.dialogY < y ) ? 1 : 0;
			y = MenuScreen.dialogY;
		}
		assertTrue( bounces > 0 );
		assertEquals( 210, y );
	}

	@Test
	public void test2MainMenu() {

		// items 0 and 1 are off: left wraps from 2 to 5, right from 5 to 2
		assertEquals( 2, MenuScreen.selectedItem );
		tap( LEFT );
		assertEquals( 5, MenuScreen.selectedItem );
		tap( RIGHT );
		assertEquals( 2, MenuScreen.selectedItem );
		tap( RIGHT );
		assertEquals( 3, MenuScreen.selectedItem );

		// fire and the left soft key select
		tap( FIRE );
		assertEquals( 2, MainMenu.page );
		tap( FIRE );
		tap( LEFT );
		tap( LEFT_SOFT );
		assertEquals( 1, MainMenu.page );
		tap( RIGHT_SOFT );
		assertEquals( 0, MainMenu.page );
	}

	@Test
	public void test3Settings() throws Exception {

		tap( FIRE );
		assertEquals( 1, MainMenu.page );
		assertEquals( 2, MenuScreen.itemLevels[ 0 ] );

		// music level: down lowers it, up raises it
		tap( DOWN );
		assertEquals( 33, MenuScreen.soundPlayer.levels[ 0 ] );
		tap( DOWN );
		assertEquals( 0, MenuScreen.soundPlayer.levels[ 0 ] );
		tap( UP );
		assertEquals( 33, MenuScreen.soundPlayer.levels[ 0 ] );
		assertEquals( Player.STARTED, MenuScreen.soundPlayer.players[ 0 ].getState() );

		// vibration: level 0 is on, 1 off
		tap( RIGHT );
		tap( UP );
		assertEquals( 1, MenuScreen.state[ 3 ] );

		// back saves
		tap( RIGHT );
		tap( FIRE );
		assertEquals( 0, MainMenu.page );
		byte[] saved = record();
		assertEquals( 1, saved[ 1 ] );
		assertEquals( 1, saved[ 3 ] );
		tap( FIRE );
		tap( RIGHT );
		tap( UP );
		tap( RIGHT_SOFT );
		assertEquals( 0, record()[ 3 ] );
	}

	@Test
	public void test4Help() {

		tap( RIGHT );
		tap( FIRE );
		assertEquals( 2, MainMenu.page );
		assertFalse( MenuScreen.dialogBox.canScrollUp() );
		assertTrue( ScrollingText.hasMoreLines() );

		// a held key keeps scrolling, to the end
		display().keyPressed( DOWN );
		frames( 60 );
		display().keyReleased( DOWN );
		frames( 2 );
		assertTrue( MenuScreen.dialogBox.canScrollUp() );
		assertFalse( ScrollingText.hasMoreLines() );
		tap( UP );
		assertTrue( ScrollingText.hasMoreLines() );

		tap( LEFT_SOFT );
		assertEquals( 0, MainMenu.page );
		assertEquals( 3, MenuScreen.selectedItem );
	}

	@Test
	public void test5About() {

		tap( RIGHT );
		tap( FIRE );
		assertEquals( 2, MainMenu.page );
		// the image sits above the text, which is centred vertically in the room left
		assertEquals( 48, MenuScreen.dialogImage.getHeight() );
		assertTrue( MenuScreen.dialogBox.top > MenuScreen.dialogY + 64 );
		tap( FIRE );
		assertEquals( 0, MainMenu.page );
	}

	@Test
	public void test6Exit() throws Exception {

		MenuScreen.savedData = new byte[ 14 ][];
		MenuScreen.savedData[ 3 ] = new byte[] { 7, 8, 9 };
		exit();
		assertEquals( 3, MainMenu.page );
		assertNull( MenuScreen.soundPlayer.players );
		// state (with the positions flag set), settings, then the 14 positions
		byte[] saved = record();
		assertEquals( 1, saved[ 4 ] );
		assertEquals( 5 + 2 + 14 * 2 + 3, saved.length );
	}

	@Test
	public void test7DamagedRecordGivesDefaults() throws Exception {

		RecordStore rs = RecordStore.openRecordStore( "/p", true );
		rs.setRecord( 1, new byte[] { 0, 1, 1, 1, 1, 0x7f }, 0, 6 );
		rs.closeRecordStore();
		restart();
		assertEquals( 2, MenuScreen.state[ 1 ] );
		assertEquals( 0, MenuScreen.state[ 3 ] );
		assertNull( MenuScreen.savedData );
	}

	@Test
	public void test8NextStartRestores() throws Exception {

		MenuScreen.state[ 1 ] = 0;
		MenuScreen.state[ 3 ] = 1;
		MenuScreen.savedData = new byte[ 14 ][];
		MenuScreen.savedData[ 13 ] = new byte[] { 5, 6 };
		exit();
		restart();
		assertEquals( 0, MenuScreen.state[ 1 ] );
		assertEquals( 1, MenuScreen.state[ 3 ] );
		assertArrayEquals( new byte[] { 5, 6 }, MenuScreen.savedData[ 13 ] );

		// music saved off: nothing loads; raising the level starts it
		assertEquals( -1, MenuScreen.currentSoundGroup );
		assertNull( MenuScreen.soundPlayer.players );
		tap( FIRE );
		assertEquals( 1, MenuScreen.itemLevels[ 1 ] );
		tap( UP );
		assertEquals( 0, MenuScreen.currentSoundGroup );
		assertEquals( Player.STARTED, MenuScreen.soundPlayer.players[ 0 ].getState() );
		assertEquals( 33, MenuScreen.soundPlayer.levels[ 0 ] );
		tap( RIGHT_SOFT );
	}

	@Test
	public void test9PauseResume() throws Exception {

		MIDletBridge.getMIDletAccess( App.instance ).pauseApp();
		assertNull( MenuScreen.soundPlayer.players );
		int frame = KeyState.frameCounter;
		Thread.sleep( 300 );
		assertTrue( KeyState.frameCounter <= frame + 1 );

		MIDletBridge.getMIDletAccess( App.instance ).startApp();
		frames( 2 );
		assertEquals( Player.STARTED, MenuScreen.soundPlayer.players[ 0 ].getState() );
	}

	/** Paints text at 0, 0 on black and gives the first row of each line as 0 (black) and 1. */
	static String[] paint( String text, int width, boolean centered ) {

		ScrollingText box = new ScrollingText();
		box.setText( text, MenuScreen.fonts[ 0 ], width );
		box.setPosition( 0, 0, 1000 );
		if ( centered )
		{
			ScrollingText.setCentered( true );
		}
		Image image = Image.createImage( width, 100 );
		Graphics g = image.getGraphics();
		g.setColor( 0 );
		g.fillRect( 0, 0, width, 100 );
		box.paint( g );

		String[] rows = new String[ box.getTextHeight() / 14 ];
		int[] rgb = new int[ width ];
		for ( int line = 0; line < rows.length; line++ )
		{
			image.getRGB( rgb, 0, width, 0, line * 14, width, 1 );
			rows[ line ] = "";
			for ( int x = 0; x < width; x++ )
			{
				rows[ line ] += ( rgb[ x ] & 0xffffff ) == 0 ? '0' : '1';
			}
		}
		return rows;
	}

	@Test
	public void textWrapsAtWordsWithGlyphsFromTheWidthTable() {

		// '1' is 5 wide and '0' 9; a missing '|' is 0 wide; "1 10" overflows and goes back to "10"
		assertArrayEquals( new String[] { "111110000000000000000", "111111111111110000000", "111111111111110000000" },
			paint( "1 10 0|1", 21, false ) );
	}

	@Test
	public void textEscapesBreakAndAlignLines() {

		assertArrayEquals( new String[] { "00000001111100000000", "00000111111111000000" },
			paint( "\\C1\\|0", 20, false ) );
		assertArrayEquals( new String[] { "000000000000000000000000011111", "000000000111111111000000011111" },
			paint( "\\R1\\|0 1", 30, false ) );
		// a style escape in mid-text ends its line and is not drawn
		assertArrayEquals( new String[] { "11111111100000000000", "00000000000000011111" },
			paint( "0\\R1", 20, false ) );
		// setCentered centres every line; a space advances 7 and draws nothing
		assertArrayEquals( new String[] { "000000000000111110000000000000", "000011111111100000001111100000" },
			paint( "1\\|0 1", 30, true ) );
	}

	@Test
	public void textOfMoreThan30LinesIsLaidOutWhole() {

		StringBuffer text = new StringBuffer();
		for ( int i = 0; i < 45; i++ )
		{
			text.append( "1\\|" );
		}
		ScrollingText box = new ScrollingText();
		box.setText( text.toString(), MenuScreen.fonts[ 0 ], 100 );
		assertEquals( 45 * 14, box.getTextHeight() );
	}
}
