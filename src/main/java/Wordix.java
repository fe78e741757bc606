/*
 * Runs the main menu and owns the word dictionary and the stored settings. The constructor loads a
 * newline-terminated word list into a byte buffer and records where each word starts, so the two
 * lookup methods can binary-search it for a word along a grid column or row, and nextLetter can
 * draw letters from it. startApp opens the record store, which creates the settings object that
 * the settings form and a new game read, so it must run before either is chosen.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Wordix extends MIDlet implements CommandListener
{
    static Command CONTINUE_CMD = new Command("Continue", Command.SCREEN, 1);
    static Command START_CMD = new Command("Start", Command.SCREEN, 1);
    static Command STOP_CMD = new Command("Stop", Command.SCREEN, 1);
    static Command QUIT_CMD = new Command("Quit", Command.BACK, 3);
    static Command HELP_CMD = new Command("Help", Command.HELP, 4);
    static Command SETTINGS_CMD = new Command("Settings", Command.SCREEN, 2);
    static Command BACK_CMD = new Command("Back", Command.BACK, 1);
    static Command SAVE_CMD = new Command("Save", Command.OK, 1);

    static final String STORE_NAME = "WORDIX";    
    /**
     * At 24000 bytes, every offset into the buffer fits in a short index entry.
     */
    static final int MAX_DICTIONARY_SIZE = 24*1000;
    static final int MAX_WORDS = 6*1000;

    String helpText = "Play tetris with words: create words from falling letters";
    
    Form main = new Form("Wordix");
    RecordStore store;
    WordixCanvas game;
    Settings settings;
    short[]     words;
    byte[]		dictionary;
    /**
     * Number of dictionary bytes actually read; it also serves as the fill offset while reading.
     */
    int			size;
    int         n_words;
    Random      rand = new Random();

    static Image logoImage;
    
    static {
	try { 
	    logoImage = Image.createImage("/logo.png");
	} catch (IOException x) {}
    } 

    public Wordix()
    {   
	main.append(new ImageItem(null, logoImage, ImageItem.LAYOUT_CENTER, "Wordix"));
	main.addCommand(START_CMD);
	main.addCommand(HELP_CMD);
	main.addCommand(SETTINGS_CMD);
	main.addCommand(QUIT_CMD);
    
        try {
            InputStream is = getClass().getResourceAsStream("/wordix.dic");
            dictionary = new byte[MAX_DICTIONARY_SIZE];
            // read() may return fewer bytes than are left, so read until the end of the stream.
            int n;
            while ((n = is.read(dictionary, size, MAX_DICTIONARY_SIZE - size)) > 0) {
                size += n;
            }
            is.close();
        } catch (IOException x) {}
        words = new short[MAX_WORDS];

        int i, wi = 0;
        byte[] d = dictionary;
        short[] w = words;
        // Records each word's start offset, then skips to its newline; the loop's increment steps
        // past that newline. For "ab\ncd\n" this yields offsets 0 and 3 and n_words 2.
        for (i = 0; i < size; i++) { 
            w[wi++] = (short)i;
            while (d[i] != '\n') { 
                i += 1;
            }
        }
        n_words = wi;
    }

    /**
     * Binary-searches the dictionary, which must be sorted by signed byte values, for a word
     * matching column col from row downward, and returns its length or 0. Reaching a word's
     * newline with every letter matched means the word is a prefix of the cells: with cells
     * C,A,T,X and the word CAT, it returns 3.
     */
    public int getColumnWordLength(byte[][] m, int col, int row) { 
        byte[] s = m[col];
        int lwb = 0, upb = n_words;
        int i;
        byte[] d = dictionary;
        do { 
            i = (lwb + upb) >>> 1;
            int wi = words[i];
            // upb is lowered provisionally for the case where the word sorts after the cells;
            // oldUpb restores it when the word sorts before them and the lower bound moves up
            // instead.
            int oldUpb = upb;
            // a word running past the last cell sorts after the cells
            upb = i;
            for (int j = row; j <= s.length; j++) { 
                if (d[wi] == '\n') { 
                    return j - row;
                }
                int diff = j < s.length ? d[wi] - s[j] : 1;
                if (diff < 0) { 
                    lwb = i+1;
                    upb = oldUpb;
                    break;
                } else if (diff > 0) { 
                    break;
                }
                wi += 1;
            }
        } while (lwb < upb);
        return 0;
    }

    /**
     * Same search as getColumnWordLength, but it reads row row across the columns, starting at
     * col.
     */
    public int getRowWordLength(byte[][] m, int col, int row) { 
        int lwb = 0, upb = n_words;
        int i;
        byte[] d = dictionary;
        do { 
            i = (lwb + upb) >>> 1;
            int wi = words[i];
            int oldUpb = upb;
            // a word running past the last cell sorts after the cells
            upb = i;
            for (int j = col; j <= m.length; j++) { 
                if (d[wi] == '\n') { 
                    return j - col;
                }
                int diff = j < m.length ? d[wi] - m[j][row] : 1;
                if (diff < 0) { 
                    lwb = i+1;
                    upb = oldUpb;
                    break;
                } else if (diff > 0) { 
                    break;
                }
                wi += 1;
            }
        } while (lwb < upb);
        return 0;
    }

    public byte nextLetter() { 
        byte b;
        do { 
            // The unsigned shift makes the random value non-negative before the modulo. Rejecting
            // newlines means each letter comes up as often as it appears in the dictionary.
            int pos = (rand.nextInt() >>> 1) % size;
            b = dictionary[pos];
        } while (b == '\n');
        return b;
    }

    protected void destroyApp(boolean forced)
    {   
	 if (game != null) { 
	     game.stop();
	 }
	 closeStore();
	 main = null;
    }
    
    protected void pauseApp() {
	 if (game != null) { 
	     game.stop();
	 }
    }
    
    protected void startApp() {
	Display display = Display.getDisplay(this);
	main.setCommandListener(this);
	display.setCurrent(main);
	// startApp runs again after each pause, so the store is opened only on the first call.
	if (store == null) { 
	    openStore();
	}
    }

    /**
     * Loads settings from an existing store. If the store is not found, it is created with a
     * default record. Any other failure leaves default settings in memory only.
     */
    private void openStore() {
	try { 
	    store = RecordStore.openRecordStore(STORE_NAME, false);
	    loadSettings();
        } catch (RecordStoreNotFoundException x) { 
	    try { 
		store = RecordStore.openRecordStore(STORE_NAME, true);
		initializeSettings();
	    } catch (Exception y) { 
		settings = new Settings();
	    }
        } catch (Exception x) { 
	    settings = new Settings();
	}
    }

    private void closeStore() {
	if (store != null) { 
	    try { 
		store.closeRecordStore();
	    } catch (Exception x) {} 
	}
    }

    private void initializeSettings() {
	settings = new Settings();
	// The first record added to a new store gets ID 1, which loadSettings and saveSettings use.
	byte[] data = settings.pack();
	try {
	    store.addRecord(data, 0, data.length);
	} catch (Exception x) {} 
    }

    private void loadSettings() {
	try { 
	    settings = new Settings(store.getRecord(1));
	} catch (Exception x) {} 
    }

    /**
     * Overwrites record 1. Failures are ignored, so in that case the change lives only in memory.
     */
    void saveSettings() {
	byte[] data = settings.pack();
	try {
	    store.setRecord(1, data, 0, data.length);
	} catch (Exception x) {} 
    }

    public void commandAction(Command c, Displayable d) {
	if (c == START_CMD) { 
	    // Each Start builds a new canvas; keeping it in game lets pauseApp and destroyApp stop its
	    // tick loop.
	    game = new WordixCanvas(this);
	    game.start();
	} else if (c == HELP_CMD) { 
	    Alert alert = new Alert("Help", helpText, null, AlertType.INFO);
	    alert.setTimeout(Alert.FOREVER);
	    Display.getDisplay(this).setCurrent(alert, main);
	} else if (c == QUIT_CMD) { 
	    destroyApp(true);
	    notifyDestroyed();
	} else if (c == SETTINGS_CMD) { 
	    new SettingsForm(this, main);
	}
    }

}
