import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: starts the start screen, stops and resumes it, saves on the way out.
 */
public class App extends MIDlet {

	static App instance;

	/** 1 menus, 2 game. */
	static int mode;

	Display iDisplay;

	private MainMenu screen;

	protected void startApp() throws MIDletStateChangeException {

		if ( screen != null )
		{
			// after a pause
			screen.onResume();
			return;
		}

		instance = this;
		iDisplay = Display.getDisplay( this );
		try
		{
			screen = new MainMenu( this );
		}
		catch ( IOException e )
		{
			throw new MIDletStateChangeException( e.toString() );
		}
		iDisplay.setCurrent( screen );
		screen.start();
	}

	protected void pauseApp() {

		screen.onStop();
	}

	protected void destroyApp( boolean unconditional ) {

		MenuScreen.saveData();
	}
}
