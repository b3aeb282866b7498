import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The game's other persistent values, saved with the settings: a short length, then the bytes.
 */
public class SaveStore {

	// empty when new
	byte[] data = new byte[ 0 ];

	void read( DataInputStream in ) throws IOException {

		byte[] bytes = new byte[ in.readShort() ];
		in.readFully( bytes );
		data = bytes;
	}

	void write( DataOutputStream out ) throws IOException {

		out.writeShort( data.length );
		out.write( data, 0, data.length );
	}
}
