/**
 * Holds the game level and best result, and converts them to and from a three-byte record: the
 * level byte, then the result big-endian.
 */
public class Settings {
    int level;
    int result;
    
    final static int LEVELS = 10;
    
    byte[] pack() { 
	byte[] bytes = new byte[3];
	bytes[0] = (byte)level;
	bytes[1] = (byte)(result >> 8);
	bytes[2] = (byte)result;
	return bytes;
    }

    void unpack(byte[] bytes) { 
	level = bytes[0];
	result = (bytes[1] << 8) | (bytes[2] & 0xFF);
    }

    Settings(byte[] bytes) { 
	unpack(bytes);
    }
    
    Settings() {
	level = 0;
	result = 0;
    }
}
