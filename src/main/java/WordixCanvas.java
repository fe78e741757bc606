/*
 * Plays the game on a grid of character cells. A letter appears at the center cell and moves one
 * cell per tick, in a direction chosen at random or by the arrow keys. When its next cell is off
 * the grid or occupied, the letter lands and one dictionary word through it may be erased. A new
 * letter then appears, unless the center is blocked, which ends the game. A TickThread requests a
 * repaint every delay milliseconds, and paint performs the moves.
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WordixCanvas extends Canvas implements CommandListener 
{
	/**
	 * Bytes 0 to 127 map directly; other bytes map into the Cyrillic block, so -64 gives 0x400 |
	 * (64 - 48) = 0x410.
	 */
	static char convertChar(byte b) { 
		char c = (char)b;
		if (b < 0) { 
			if (b == -88) { 
				c = 0x401; // Ё
			} else if (b == -72) { 
				c = 0x451; // ё
			} else { 
				c = (char)(0x400 | ((b & 0x7F) - 48));
			}
		}
		return c;
	}

	Wordix	game;
	byte[][]	matrix;
	int			width;
	int			height;
	int			delay;
	int			x,  y, dx, dy, x0, y0;
	int			stepx, stepy, rows, columns;
	/**
	 * Score: one point per letter spawned by next(), including the first.
	 */
	int			result;
	char		currChar;
	byte		currByte;
	boolean		running;
	Random		rand;
	Font		font;
	boolean		repaintAll;
	boolean		suspended;
	Display		display;

	final static int WHITE = 0xFFFFFF;
	final static int BLACK = 0x000000;
	final static int MAX_DELAY = 1000;

	private void next() { 
		int dir = rand.nextInt() & 3;
		currByte = game.nextLetter();
		currChar = convertChar(currByte);
		x = x0;
		y = y0;
		result += 1;
		switch (dir) { 
		case 0:
			dx = 1;
			dy = 0;
			break;
		case 1:
			dx = -1; 
			dy = 0; 
			break;
		case 2:
			dx = 0; 
			dy = 1; 
			break;
		default:
			dx = 0; 
			dy = -1; 
			break;
		}
	}


	public WordixCanvas(Wordix game) {
		this.game = game;
		// Higher levels shorten the tick: level 0 gives 1000 ms, level 5 gives 1000 - 5000/10 =
		// 500 ms, and level 10 gives 0.
		delay = MAX_DELAY - MAX_DELAY*game.settings.level/Settings.LEVELS;
		width = getWidth();
		height = getHeight();
		rand = new Random();
		font = Font.getFont(Font.FACE_MONOSPACE, 
							Font.STYLE_PLAIN,
							Font.SIZE_SMALL);
		stepy = font.getHeight();
		stepx = font.charWidth('w');
		rows = height / stepy;
		columns = width / stepx;
		x0 = columns >>> 1;
		y0 = rows >>> 1;
		// Indexed [column][row]; 0 marks an empty cell.
		matrix = new byte[columns][rows];
		next();
		addCommand(Wordix.STOP_CMD);
		addCommand(Wordix.BACK_CMD); 
		repaintAll = true;
		display = Display.getDisplay(game);
	}

	void start() { 
		running = true;
		(new TickThread(this)).start();
		setCommandListener(this);
		display.setCurrent(this);
	}

	void stop() { 
		running = false;
	}

	/**
	 * Returning false ends the tick thread. While suspended, the thread keeps running but nothing
	 * is repainted.
	 */
	boolean tick() {
		if (running) { 
			if (!suspended) { 
				repaint();
			}
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * Scans leftward from the landed cell through occupied cells for a row word starting there,
	 * then upward for a column word. The first match is painted white and cleared, so at most one
	 * word is removed per landing.
	 */
	private void findWord(Graphics g) { 
		int x = this.x;
		int y = this.y;
		while ((x >= 0) && (matrix[x][y] != 0)) { 
			int len = game.getRowWordLength(matrix, x, y);
			if (len > 0) { 
				g.setColor(WHITE);
				g.fillRect(x*stepx, y*stepy, len*stepx, stepy);
				while (--len >= 0) { 
					matrix[x++][y] = 0;
				}
				return;
			} 
			x -= 1;
		}
		x = this.x;
		while ((y >= 0) && (matrix[x][y] != 0)) { 
			int len = game.getColumnWordLength(matrix, x, y);
			if (len > 0) { 
		        g.setColor(WHITE);
				g.fillRect(x*stepx, y*stepy, stepx, len*stepy);
				while (--len >= 0) { 
					matrix[x][y++] = 0;
				}
				return;
			}
			y -= 1;
		}
	}

	protected void paint(Graphics g) {
		g.setFont(font);
		// Only the first paint clears the screen; later paints only erase the cell a moving letter
		// leaves and draw the current letter.
		if (repaintAll) { 
			g.setColor(WHITE);
			g.fillRect(0, 0, width, height);
			repaintAll = false;
		}
		if (x + dx >= 0 && y + dy >= 0 && 
			x + dx < columns && y + dy < rows && 
			matrix[x + dx][y + dy] == 0)
		{
			g.setColor(WHITE);
			g.fillRect(x*stepx, y*stepy, stepx, stepy);
			x += dx;
			y += dy;
		} else {
			matrix[x][y] = currByte;
			findWord(g);
			// If the spawn cell is still occupied after any word is removed, no new letter can
			// enter, so the game ends.
			if (matrix[x0][y0] != 0) {
				gameOver();
				return; 
			}
			next();
		}
		g.setColor(BLACK);
		g.drawChar(currChar, x*stepx, y*stepy, Graphics.TOP|Graphics.LEFT);		
	}

	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			dx = -1;
			dy = 0;
			break;
		case RIGHT:
			dx = 1;
			dy = 0;
			break;
		case UP:
			dx = 0;
			dy = -1;
			break;
		case DOWN:
			dx = 0;
			dy = 1;
			break;
		}
	}

	void gameOver() { 
		String title = "Game over";
		running = false;
		// Only a result above the stored best is saved.
		if (result > game.settings.result) { 
			game.settings.result = result;
			game.saveSettings();
			title = "New record";
		}
		Alert alert = new Alert(title, "Your result: " + result, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert, game.main);
	}

    public void commandAction(Command c, Displayable d) {
		if (c == Wordix.STOP_CMD) { 
			// Stop only pauses repainting; the tick thread keeps polling.
			suspended = true;
			removeCommand(Wordix.STOP_CMD);
			addCommand(Wordix.CONTINUE_CMD);
		} else if (c == Wordix.CONTINUE_CMD) { 
			suspended = false;
			removeCommand(Wordix.CONTINUE_CMD);
			addCommand(Wordix.STOP_CMD);
		} else if (c == Wordix.BACK_CMD) { 
			// Clearing running makes the tick thread exit on its next tick.
			running = false;
			display.setCurrent(game.main);
		}
    }

	static class TickThread extends Thread { 
		private final WordixCanvas canvas;
		
		TickThread(WordixCanvas canvas) {
			this.canvas = canvas;
		}
		
		public void run() { 
			try { 
				while (canvas.tick()) {
					Thread.sleep(canvas.delay);
				}
			} catch (InterruptedException x) {}
		}
	}
}
