import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the main menu, settings, help, about and exit.
 */
public class MainMenu extends MenuScreen {

	// text ids in strings.txt
	static final int TEXT_HELP = 0;
	static final int TEXT_ABOUT = 1;
	static final int TEXT_SAVING = 2;

	private static final int MENU_COLOR = 0xffc66b;
	private static final int BACKGROUND_COLOR = 0x102040;
	private static final int MENU_Y = 210;

	// 0 main menu, 1 settings, 2 help or about, 3 exiting
	static int page;

	// the main menu drops in from above until updateScroll gives 0
	private boolean dropping = true;

	public MainMenu( App parent ) throws IOException {

		super( parent );

		App.mode = 1;
		soundPlayer.setVolume( 0, volumeLevels[ state[ 1 ] ] );
		playSoundGroup( 0 );
		soundPlayer.play( 0, -1 );

		// left button selects, right button (icon 2) exits
		setButtons( 0, 2, MENU_COLOR );
		showMainMenu( 2 );

		position = -38;
		limit = MENU_Y;
		acceleration = 6;
		speedThreshold = 30;
		dialogY = (short) position;
	}

	private void showMainMenu( int item ) throws IOException {

		showMenu( 0, MENU_Y, MENU_COLOR );
		// items 0 and 1 open the game screen, which is not here
		enabledMask &= ~3;
		selectedItem = item;
		page = 0;
	}

	void update() {

		try
		{
			switch ( page )
			{
				case 0:
					if ( dropping )
					{
						dropping = updateScroll() != 0;
						dialogY = (short) position;
						dialogFlags |= 1;
					}

					int button = pollButtons();
					if ( button == 2 )
					{
						select( 5 );
					}
					else if ( handleMenuInput() == 1 || button == 1 )
					{
						select( selectedItem );
					}
					break;

				case 1:
					if ( handleSelect() == 1 || pollButtons() == 2 )
					{
						saveData();
						showMainMenu( 2 );
					}
					break;

				case 2:
					dialogBox.tick();
					if ( pollButtons() != 0 || isKeyPressed( 16 ) )
					{
						showMainMenu( selectedItem );
					}
					break;

				default:
					saveData();
					onStop();
					App.instance.notifyDestroyed();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
	}

	private void select( int item ) throws IOException {

		switch ( item )
		{
			case 2: // settings, their levels from the saved state
				showMenu( 1, MENU_Y, MENU_COLOR );
				itemLevels[ 0 ] = state[ 1 ];
				itemLevels[ 1 ] = state[ 3 ];
				page = 1;
				break;

			case 3: // help
				setupDialog( -1, -1, 200, 120, MENU_COLOR, -1, strings[ TEXT_HELP ] );
				page = 2;
				break;

			case 4: // about
				setupDialog( -1, -1, 200, 160, MENU_COLOR, 0, strings[ TEXT_ABOUT ] );
				ScrollingText.setCentered( true );
				dialogBox.centerVertically();
				page = 2;
				break;

			case 5: // exit
				show( TEXT_SAVING, true );
				page = 3;
				break;
		}
	}

	void draw( Graphics g ) {

		if ( ( dialogFlags & 1 ) != 0 )
		{
			g.setColor( BACKGROUND_COLOR );
			g.fillRect( 0, 0, getWidth(), getHeight() );
		}

		if ( page < 2 )
		{
			paintMenu( g );
		}
		else
		{
			paintDialog( g );
		}
		paintButtons( g );
		drawSpinner( g );
	}
}
