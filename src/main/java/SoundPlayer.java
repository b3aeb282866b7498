import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the loaded sounds through MMAPI players. A sound is on the volume channel of its type
 * (0, MIDI, is the music).
 */
public class SoundPlayer {

	Player[] players;
	private byte[] types;
	// volume per channel, 0..100
	int[] levels;
	private boolean enabled;
	// index of the sound playing, or -1
	private int current = -1;

	public SoundPlayer( int channels ) {

		levels = new int[ channels ];
	}

	/** Creates a realized and prefetched player for each resource; type 0 is MIDI, else WAV. */
	public void load( String[] names, byte[] types, byte[] repeatCounts ) {

		players = new Player[ names.length ];
		this.types = types;

		for ( int i = 0; i < names.length; i++ )
		{
			try
			{
				Player p = Manager.createPlayer( getClass().getResourceAsStream( names[ i ] ), types[ i ] == 0 ? "audio/midi" : "audio/x-wav" );
				p.realize();
				p.prefetch();
				// a repeat count of 0 plays the sound once
				p.setLoopCount( repeatCounts[ i ] + 1 );
				players[ i ] = p;
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		for ( int channel = levels.length; channel-- != 0; )
		{
			setVolume( channel, levels[ channel ] );
		}
	}

	/** Stops what plays and starts sound index; loopCount -1 loops for ever. */
	public void play( int index, int loopCount ) {

		if ( !enabled || players == null || players[ index ] == null )
		{
			return;
		}
		stop();
		try
		{
			if ( loopCount != 0 )
			{
				players[ index ].setLoopCount( loopCount );
			}
			players[ index ].start();
			current = index;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	public void stop() {

		if ( current >= 0 )
		{
			try
			{
				players[ current ].stop();
			}
			catch ( Exception e )
			{
			}
			current = -1;
		}
	}

	/** Stops and closes every player. */
	public void release() {

		stop();
		for ( int i = 0; players != null && i < players.length; i++ )
		{
			if ( players[ i ] != null )
			{
				players[ i ].close();
			}
		}
		players = null;
	}

	public void setEnabled( boolean enabled ) {

		this.enabled = enabled;
	}

	/** Sets the channel's level now and for players loaded later. */
	public void setVolume( int channel, int level ) {

		levels[ channel ] = level;
		for ( int i = 0; players != null && i < players.length; i++ )
		{
			if ( players[ i ] != null && types[ i ] == channel )
			{
				VolumeControl control = (VolumeControl) players[ i ].getControl( "VolumeControl" );
				if ( control != null )
				{
					control.setLevel( level );
				}
			}
		}
	}
}
