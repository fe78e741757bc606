/*
 * Shows a settings form with an interactive gauge from 0 to Settings.LEVELS, starting at the
 * current level. Save copies the gauge value into the shared settings and persists it, and both
 * Save and Back then return to the screen that opened the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener {
    Wordix game;
    Displayable parent;
    Gauge level;

    SettingsForm(Wordix game, Displayable parent) { 
	super("Game settings");
	this.game = game;
	this.parent = parent;
	level = new Gauge("Level", true, Settings.LEVELS, game.settings.level);
	append(level);
	setCommandListener(this);
	addCommand(Wordix.BACK_CMD);
	addCommand(Wordix.SAVE_CMD);
	Display.getDisplay(game).setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
	if (c == Wordix.SAVE_CMD) {
	    game.settings.level = level.getValue();
	    game.saveSettings();
	} else if (c != Wordix.BACK_CMD) {
	    // Any other command leaves this form showing.
	    return;
	}
	Display.getDisplay(game).setCurrent(parent);
    }
}
