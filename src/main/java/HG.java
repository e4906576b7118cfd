/*
 * Runs the whole application: loading localized strings, persisting small records, playing sound
 * tracks and driving a data-driven menu system. All state is kept in static fields shared by these
 * parts. The constructor loads the locale file and string sections, creates the GameView, reads
 * the colour and font tables, starts the game thread and loads the sound settings. Each menu
 * screen is a flat int array of four-int items; pushScreen clears the old screen and loadScreen
 * lays out, wraps and measures the new one, and drawScreen paints it each frame. activateItem
 * turns a selection into another pushScreen or a handleCommand call, and popScreen restores the
 * screen, selection and scroll that were saved as triples on screenHistory. Sound rows from the
 * track table map to Player objects, and their status codes decide which track may interrupt
 * which.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Listens to Player events so that, when timer mode is off, a STOPPED or END_OF_MEDIA event can
 * pause a track or chain the next one; the CommandListener method does nothing.
 */
public class HG extends MIDlet implements CommandListener, PlayerListener
{
	/**
	 * Characters after which wrapText may end a chunk; the chunk keeps the break character, and
	 * newline is listed first so explicit line breaks are found like any other break.
	 */
	public static char wrapChars[] = { '\n', (char)0x20, (char)0x2c, (char)0x3f, (char)0x2d, (char)0x3a, (char)0x3b, (char)0x2f, (char)0x2e, (char)0x21 };
	
	/**
	 * Shared generator behind randomRange and randomInt, so every random pick in the class draws
	 * from one sequence.
	 */
	public static final Random random = new Random();
	
	/**
	 * Number of ints in the table read by readIntTable; it keeps -1 until that read gets past the
	 * count.
	 */
	static int entryCount = -1;
	
	/**
	 * Outcome of the last readRecord or writeRecord: 0 on success, -1 on a general failure, -2
	 * when the store is missing or has too little free space.
	 */
	static int recordStatus = 0;
	/**
	 * Reused byte buffer for building record data; resetWriteBuffer empties it instead of
	 * replacing it, so the writer wrapped around it stays valid.
	 */
	static ByteArrayOutputStream writeBuffer;
	static DataOutputStream writer;
	/**
	 * Reader over the bytes of the last record opened by openReadBuffer; it is left unchanged when
	 * that record cannot be read.
	 */
	static ByteArrayInputStream readBuffer;
	static DataInputStream reader;
	/**
	 * Each entry names a string resource "/<locale>.<name>.lng"; the position in this array is the
	 * section number that getString takes from bits 16 to 23 of a string id.
	 */
	static String[] sectionNames= {
		"MAIN",
		"EGYPT1",
		"EGYPT2",
		"EGYPT3",
		"POINTER",
		"Z_HG_ADDITIONAL"
	};
	
	/**
	 * Per-section type: loadAllSections keeps type 1 sections once loaded, and getString loads
	 * type 4 sections on first use.
	 */
	static byte[] sectionTypes = {
		1,
		2,
		2,
		2,
		0,
		2
	};
	
	/**
	 * Checked by loadAllSections: a loaded section that is not type 1 and not marked here has its
	 * strings dropped.
	 */
	static boolean []sectionLoaded = new boolean[sectionNames.length];
	
	/**
	 * Decoded strings per section, indexed by the low 16 bits of a string id; a null entry means
	 * the section is not loaded.
	 */
	static String [][]sectionStrings = new String[sectionNames.length][];
	
	/**
	 * Raw bytes of the section being decoded; loadSection sets it before calling readString and
	 * clears it in its finally block, so readString works only during that call.
	 */
	static byte[] stringData;
	
	/**
	 * Read from the locale file: 0 means no strings, 1 uses defaultLocale, 2 uses the phone locale
	 * as is, 3 maps the phone locale through localeTable.
	 */
	static byte localeMode = 0;
	static String defaultLocale = "";
	/**
	 * Rows of two strings: a phone locale to match exactly, and the locale name used in the
	 * resource file names.
	 */
	static String[][] localeTable = null;
	static String currentLocale = "";
	
	// sound table rows: track id, file id, format, priority, flags, group, follow-up track, duration
	public static int[][] levels = null;

	/**
	 * One Player per row of levels, kept as Object; rows that share a file point through
	 * playerState to the slot that holds the Player.
	 */
	public static Object[] players;
	/**
	 * Per row: [0] track id, [1] file id, [2] index of the players slot holding that file's
	 * Player; -1 in all three means nothing is loaded.
	 */
	public static int[][] playerState;
	/**
	 * Per row: -1 unloaded, 0 playing, 1 stopped, 2 ended, 3 paused by pauseAll, 4 requested by
	 * playNext but not yet playing.
	 */
	public static byte[] playerStatus;
	/**
	 * Track id saved by pauseAll for each paused row, so that resumeAll can request it again.
	 */
	public static int[] pendingTrack;
	/**
	 * Wall-clock time in milliseconds at which timer mode treats a row's track as finished; -1
	 * when no end time is set.
	 */
	public static long[] trackEndTimes;
	
	/**
	 * Indexed by the format column of the sound table to build a file name; audioMimeTypes below
	 * is the parallel list passed to Manager.createPlayer.
	 */
	public static final String [] audioExtensions = {
		".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"
	};
	
	public static final String [] audioMimeTypes = {
		"audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""
	};
	
	/**
	 * Number of rows in levels, set by initPlayers; every per-row array is sized and scanned with
	 * it.
	 */
	public static int trackCount = 0;
	
	/**
	 * Thread that serves synchronized and timer-mode playback; initPlayers starts it, and playNext
	 * starts a new one when none is running.
	 */
	public static PlaybackThread soundThread;
	
	/**
	 * When set, playNext does not re-request a track that is already playing, and stopIfNotCurrent
	 * keeps the requested track running.
	 */
	static boolean autoAdvance = true;
	
	/**
	 * When set, playTrack rewinds a player to media time 0 before starting it.
	 */
	static boolean seekToStart = true;
	/**
	 * When set, queueTrack keeps a single queued track chosen by priority, and stopIfNotCurrent
	 * stops every track instead of only one.
	 */
	static boolean sequentialPlay = true;
	/**
	 * When set, a track's end is detected from trackEndTimes and pauses go through PlaybackThread;
	 * when clear, Player events drive playerUpdate.
	 */
	static boolean useTimer = true;

	/**
	 * Counts reload attempts in startPlayer; a failed load is retried only while this count is at
	 * most 2.
	 */
	static int retryCount = 0;

	/**
	 * Attempt counter for playTrack's prefetch loop, which gives up after three tries and then
	 * resets it to 0.
	 */
	public static int prefetchAttempts = 0;

	/**
	 * Set at the end of initPlayers once the track table and players are prepared.
	 */
	static boolean initialized = false;
	
	/**
	 * Track waiting for playQueued in sequential mode; -1 when nothing is queued.
	 */
	static int queuedTrack = -1;
	/**
	 * Set by pauseAll and cleared by resumeAll; while set, queueTrack and playerUpdate ignore
	 * their input, and pauseStartTime holds when the pause began.
	 */
	static boolean paused = false;
	static long pauseStartTime = 0L;
	
	/**
	 * Y position at which the first item of the current screen is drawn; equals listY when
	 * unscrolled and falls below it as content scrolls up.
	 */
	static int scrollY = 0;
	
	/**
	 * Rectangle of the scrolling list area, computed by layoutMenu and loadScreen and used as the
	 * clip for items.
	 */
	static int listX = 0;
	static int listY = 0;
	static int listWidth = 0;
	static int listHeight = 0;
	
	/**
	 * Grid entries of four ints for type 106 items: text id, icon frame, a variant, stage, item or
	 * command value, and a state (0 greyed, 1 available, 2 in progress, 4 reward); moveForward and
	 * moveDown stop only on state 1.
	 */
	static int [] menuItems = null;
	/**
	 * Selected entry in menuItems, not an item index of screenItems.
	 */
	static int selectedIndex = 0;
	
	/**
	 * Set just before some drawSprite calls and zeroed right after them, so a value only lasts for
	 * that one draw.
	 */
	public static int hintOffsetX = 0;
	public static int hintOffsetY = 0;
	
	// every screen is a list of items of four ints: text id, argument, item type, extra
	static int [][] screenItems =
	{
		{-1, -1, 50, -1, 158, 1, 100, -1, 109, 56, 100, -1, 143, 2, 100, -1, 108, 4, 100, -1, 110, 3,
			100, -1, 147, 2, 101, -1},
		{158, -1, 50, -1, 132, 30, 101, -1, 133, 35, 101, -1},
		{143, -1, 50, -1, 154, -1, 68, -1, 156, 0, 102, 1, 155, 1, 102, 1, 157, 2, 102, 1, 141, 7, 3, 1, 97, 8, 2,
			0},
		{110, -1, 50, -1, -1, 1, 104, -1},
		{108, -1, 50, -1, 0, 5, 100, -1, 102, 6, 100, -1, 106, 7, 100, -1, 98, 8, 100, -1, 104, 28, 100, -1, 43, 29,
			100, -1, 40, 30, 100, -1},
		{0, -1, 50, -1, 83, -1, 103, -1},
		{102, -1, 50, -1, -1, 6, 104, -1},
		{106, -1, 50, -1, 84, -1, 103, -1},
		{98, -1, 50, -1, 85, 31, 100, -1, 24, 9, 100, -1, 13, 25, 100, -1, 6, 26, 100, -1, 23, 27, 100, -1, 17, 10,
			100, -1, 16, 11, 100, -1, 10, 12, 100, -1, 21, 13, 100, -1, 19, 14, 100, -1, 20, 15, 100, -1, 22, 16, 100,
			-1, 14, 17, 100, -1, 5, 18, 100, -1, 8, 19, 100, -1, 9, 20, 100, -1, 12, 21, 100, -1, 18, 22, 100, -1, 11,
			23, 100, -1, 7, 24, 100, -1},
		{24, -1, 50, -1, -1, 1, 105, 0, 66, -1, 103, -1},
		{17, -1, 50, -1, -1, 18, 105, 0, 59, -1, 103, -1},
		{16, -1, 50, -1, -1, 10, 105, 0, 58, -1, 103, -1},
		{10, -1, 50, -1, -1, 19, 105, 0, 53, -1, 103, -1},
		{21, -1, 50, -1, -1, 2, 105, 2, 63, -1, 103, -1},
		{19, -1, 50, -1, -1, 9, 105, 0, 61, -1, 103, -1},
		{20, -1, 50, -1, -1, 15, 105, 0, 62, -1, 103, -1},
		{22, -1, 50, -1, -1, 21, 105, 3, 64, -1, 103, -1},
		{14, -1, 50, -1, -1, 17, 105, 0, 57, -1, 103, -1},
		{5, -1, 50, -1, -1, 22, 105, 3, 48, -1, 103, -1},
		{8, -1, 50, -1, -1, 11, 105, 0, 51, -1, 103, -1},
		{9, -1, 50, -1, -1, 12, 105, 21, 52, -1, 103, -1},
		{12, -1, 50, -1, -1, 16, 105, 0, 55, -1, 103, -1},
		{18, -1, 50, -1, -1, 20, 105, 0, 60, -1, 103, -1},
		{11, -1, 50, -1, -1, 13, 105, 0, 54, -1, 103, -1},
		{7, -1, 50, -1, -1, 14, 105, 0, 50, -1, 103, -1},
		{13, -1, 50, -1, -1, 3, 105, 0, 56, -1, 103, -1},
		{6, -1, 50, -1, -1, 5, 105, 0, 49, -1, 103, -1},
		{23, -1, 50, -1, -1, 7, 105, 0, 65, -1, 103, -1},
		{104, -1, 50, -1, -1, 44, 105, 2, 68, 7, 104, 0, -1, 45, 105, 2, 70, 7, 104, 1, -1, 46, 105, 1, 71, 7, 104,
			2, -1, 48, 105, 1, 72, 7, 104, 3, -1, 54, 105, 3, 75, 7, 104, 4, -1, 51, 105, 3, 73, 7, 104, 5, -1, 50, 105,
			3, 77, 7, 104, 6, -1, 55, 105, 3, 76, 7, 104, 7, -1, 57, 105, 2, 69, 7, 104, 8, -1, 52, 105, 1, 74, 7, 104,
			9},
		{43, -1, 50, -1, 87, -1, 103, -1, -1, 62, 105, 39, 30, -1, 103, 2, 90, -1, 103, -1, -1, 62, 105, 37, 28, -1,
			103, 2, 88, -1, 103, -1, -1, 62, 105, 38, 29, -1, 103, 2, 89, -1, 103, -1, -1, 62, 105, 23, 31, -1, 103, 2,
			91, -1, 103, -1},
		{40, -1, 50, -1, 85, 32, 100, -1, 168, 33, 100, -1, 170, 34, 100, -1, 172, 35, 100, -1, 174, 36, 100, -1,
			176, 37, 100, -1, 178, 38, 100, -1, 180, 39, 100, -1, 182, 40, 100, -1, 184, 41, 100, -1, 186, 42, 100, -1,
			188, 43, 100, -1, 190, 44, 100, -1},
		{85, -1, 50, -1, 67, -1, 103, -1},
		{85, -1, 50, -1, 86, -1, 103, -1},
		{168, -1, 50, -1, -1, 62, 105, 0, 169, -1, 103, -1},
		{170, -1, 50, -1, -1, 62, 105, 1, 171, -1, 103, -1},
		{172, -1, 50, -1, -1, 62, 105, 2, 173, -1, 103, -1},
		{174, -1, 50, -1, -1, 62, 105, 3, 175, -1, 103, -1},
		{176, -1, 50, -1, -1, 62, 105, 4, 177, -1, 103, -1},
		{178, -1, 50, -1, -1, 62, 105, 5, 179, -1, 103, -1},
		{180, -1, 50, -1, -1, 62, 105, 6, 181, -1, 103, -1},
		{182, -1, 50, -1, -1, 62, 105, 7, 183, -1, 103, -1},
		{184, -1, 50, -1, -1, 62, 105, 8, 185, -1, 103, -1},
		{186, -1, 50, -1, -1, 62, 105, 9, 187, -1, 103, -1},
		{188, -1, 50, -1, -1, 62, 105, 10, 189, -1, 103, -1},
		{190, -1, 50, -1, -1, 62, 105, 11, 191, -1, 103, -1},
		{134, -1, 50, -1, 164, -1, 50, -1},
		new int[0],
		{96, -1, 50, -1, 162, 9, 101, -1, 138, 10, 101, -1},
		{-1, 3, 52, -1, -1, 15, 106, -1, 141, 15, 3, 1, 97, 11, 2, 0},
		{-1, 1, 52, -1, -1, 50, 106, -1, 141, 50, 3, 1, 97, 11, 2, 0},
		{-1, 2, 52, -1, -1, 14, 106, -1, 141, 14, 3, 1, 97, 11, 2, 0},
		{-1, 4, 52, -1, -1, 17, 106, -1, 141, 17, 3, 1, 97, 6, 2, 0},
		{-1, 5, 52, -1, -1, 16, 106, -1, 141, 16, 3, 1, 97, 11, 2, 0},
		{-1, 6, 52, -1, -1, 25, 106, -1, 141, 25, 3, 1, 97, 11, 2, 0},
		{-1, 7, 52, -1, -1, 26, 106, -1, 141, 26, 3, 1, 97, 11, 2, 0},
		{158, -1, 50, -1, 151, 29, 101, -1, 135, 58, 100, -1},
		{109, -1, 50, -1, -1, 5, 104, -1, 141, 37, 3, 4, 97, 6, 2, 0},
		{109, -1, 50, -1, 103, -1, 103, -1, 141, 38, 3, 1, 97, 48, 2, 2},
		{158, -1, 50, -1, 136, -1, 103, -1, 141, 44, 3, 1, 97, 6, 2, 0},
		{153, -1, 50, -1, 149, -1, 103, -1, 141, 43, 3, 1, 97, 6, 2, 0},
		{105, -1, 50, -1, 101, -1, 103, -1, 141, 4, 3, 1, 97, 6, 2, 0},
		{105, -1, 50, -1, 148, -1, 103, -1, 141, 47, 3, 1, 97, 6, 2, 0},
		new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
		new int[0], new int[0]
	};
	
	/**
	 * True while the menu owns input and soft keys; handleCommand clears it whenever it hands
	 * control back to the game.
	 */
	static boolean inMenu = true;
	
	/**
	 * Index into screenItems of the screen being shown; -1 makes drawScreen draw nothing.
	 */
	static int currentScreen = -1;
	
	/**
	 * Item index within the current screen; only items of types 100 to 199 can be selected.
	 */
	static int selectedItem = 0;
	
	/**
	 * Holds triples pushed in the order screen, selected item, scrollY; popScreen pops them in
	 * reverse.
	 */
	static Stack screenHistory = new Stack();
	
	/**
	 * Label text per item of the current screen, filled by loadScreen for items that are not text
	 * blocks, sliders or timers.
	 */
	static String[] itemText = null;
	
	/**
	 * Wrapped lines for each item of type 68, 103 or 104, in screen order; loadScreen, measureMenu
	 * and drawScreen must walk these items in the same order.
	 */
	static String[][] itemLines = null;
	
	static int itemCount = 0;
	
	/**
	 * One byte per radio row (type 102) in screen order: 1 checked, 2 unchecked.
	 */
	static byte[] checkStates;
	
	/**
	 * Argument of the screen's type 3 item, or -1 when it has none; loadScreen resets it for every
	 * screen.
	 */
	static int timerValue = -1;
	
	/**
	 * Argument of the screen's type 2 item, or -1 when it has none.
	 */
	static int sliderValue = -1;
	
	/**
	 * Soft key frames taken from the extra column of type 3 and type 2 items; -1 keeps the
	 * default, and 9 hides the key.
	 */
	static int leftIcon = -1;
	static int rightIcon = -1;
	
	/**
	 * When 0 or more, the left or right soft key is shown during message state 8.
	 */
	static int pendingUp = -1;
	static int pendingDown = -1;
	
	/**
	 * Recomputed by drawScreen on every frame; the up and down handlers use them to jump from a
	 * text block to a selectable item that is already visible.
	 */
	static boolean hasBelow = false;
	static boolean hasAbove = false;
	
	/**
	 * Set once drawScreen has passed a labelled item in the current frame.
	 */
	static boolean hasText = false;
	
	/**
	 * Index of the last labelled item that drawScreen actually drew.
	 */
	static int lastItemIndex = 0;
	
	/**
	 * First selectable item drawn below the selection after a visible text block, or -1.
	 */
	static int firstBelowIndex = -1;
	
	/**
	 * Text block drawn above the selection, used by moveUpInMenu as a jump target, or -1.
	 */
	static int lastAboveIndex = -1;
	
	/**
	 * Four sound flags stored in record 1; [0] and [1] are never both 1 after setSoundFlag, and
	 * both 0 means all sound is off.
	 */
	private static byte[] soundSettings = new byte[4];
	
	/**
	 * Single view and MIDlet instances, set by the constructor and used by every static method.
	 */
	static GameView gameView = null;
	static HG midlet = null;
	
	/**
	 * Opens a resource as a DataInputStream; any failure, including a missing resource, ends in a
	 * NullPointerException so callers can handle it in a single catch.
	 */
	public static DataInputStream openResource(String name) throws NullPointerException
	{
		DataInputStream ds = null;
		try 
		{
			InputStream in = midlet.getClass().getResourceAsStream(name);
			if(in != null)
				ds = new DataInputStream(in); 
		}
		catch (Exception e) 
		{
		}
		
		if(ds == null)
			throw new NullPointerException();
		
		return ds;
	}
	
	/**
	 * Splits text into display lines no wider than width for the given font. The text is cut into
	 * chunks that end just after the first wrap character; chunks join the current line while
	 * their trimmed width fits and the line holds no newline, and a word wider than a whole line
	 * is split by characters. Lines are then split at newlines, trimmed and indented by index
	 * spaces. Example: "ab cd" where only "ab" fits gives chunks "ab " and "cd", the built text
	 * "ab \ncd", lineBreaks 1, and the result {"ab", "cd"}.
	 */
	public static String[] wrapText(String text, Font font, int width, int index)
	{
		int textWidth = 0;
		int lineBreaks = 0;
		String tempText = "";
		StringBuffer wrappedText = new StringBuffer();
		
		// index is an indent in spaces; the usable width shrinks by that many space widths here,
		// and the spaces are added back to each line at the end.
		if(index > 0)
			width -= (font.charWidth(' ') * index);
		
		while(text.length() > 0)
		{
			// Position of the earliest wrap character; it stays at the text length when none is
			// present.
			int breakLen = text.length();
			
			for(int i = 0 ; i < wrapChars.length ; i++)
			{
				int breakIndex = text.indexOf(wrapChars[i]);
				if(breakIndex < breakLen && breakIndex != -1)
					breakLen = breakIndex;
			}
			
			String substring;
			// Without a wrap character the rest of the text is the final chunk; otherwise the
			// chunk includes its break character and the remaining text starts just after it.
			if(breakLen == text.length())
			{
				substring = text.substring(0, breakLen);
				text = "";
			}
			else
			{
				substring = text.substring(0, breakLen + 1);
				text = text.substring(breakLen+1, text.length());
			}

			int textLength;
			// Width is measured on the trimmed chunk so a trailing space does not count; a
			// one-character chunk, such as a lone space or newline, is measured as it is.
			if(substring.length() <= 1)
				textLength = font.charsWidth(substring.toCharArray(), 0, substring.length());
			else
				textLength = font.charsWidth(substring.trim().toCharArray(), 0, substring.trim().length());
			
			// A chunk that carried surrounding whitespace adds one space width to the running
			// width, so the next word is measured with its gap.
			int offsetSpace = 0;
			if(substring.trim().length() != substring.length())
				offsetSpace = font.charWidth(' ');
			
			// A chunk joins the current line only if it keeps the total under width and the line
			// has no newline yet; a line that holds a newline is always closed here.
			if( (textWidth + textLength < width) && (tempText.indexOf('\n') == -1) )
			{
				tempText += substring;
				textWidth += textLength + offsetSpace;
			}
			else
			{
				if(textLength > width)
				{
					// the word is wider than a line: split it by characters
					int i = 0;
					while(i < substring.length())
					{
						// Characters are taken while the running width stays below the limit; i
						// ends at the first character that does not fit.
						if((textWidth + font.charWidth(substring.charAt(i))) < width)
						{
							textWidth += font.charWidth(substring.charAt(i));
							i++;
							continue;
						}

						// One character fewer than fits goes to the current line, and the rest of
						// the word is measured again as a new chunk.
						if(i > 1)
						{
							tempText += substring.substring(0, i-1);
							substring = substring.substring(i-1, substring.length());
							textLength = font.charsWidth(substring.trim().toCharArray(), 0, substring.trim().length());
						}

						// When the remainder now fits a line, the current line is written out and
						// the remainder starts the next one.
						if(textLength < width)
						{
							// A line that begins with a newline holds a blank line, so it counts
							// as an extra break.
							if(tempText.indexOf('\n') == 0)
								lineBreaks++;
							
							wrappedText.append(tempText);
							
							// A newline is added only when the written line carries none, or
							// carries one only at its start, so no line ends with two.
							if(tempText.indexOf('\n') == -1 || tempText.indexOf('\n') == 0)
								wrappedText.append('\n');
							
							tempText = substring;
							textWidth = textLength + offsetSpace;
							lineBreaks++;
							break;
						}

						// The remainder is still wider than a line: the current line is written
						// out and the scan restarts from the first character on an empty line.
						if(tempText.indexOf('\n') == 0)
							lineBreaks++;
						
						wrappedText.append(tempText);
						
						if(tempText.indexOf("\n") == -1 || tempText.indexOf('\n') == 0)
							wrappedText.append('\n');
						
						tempText = "";
						lineBreaks++;
						textWidth = 0;
						i = 0;
					}
				}
				else
				{
					// The chunk does not fit: the pending line is closed and the chunk begins the
					// next line.
					if(tempText.length() > 0)
					{
						wrappedText.append(tempText);
						
						// No newline is added when the pending line already holds one or the chunk
						// starts with one, which would double the break.
						if(tempText.indexOf('\n') == -1 && substring.indexOf('\n') != 0)
							wrappedText.append('\n');
						
						// A break is counted unless the chunk's own leading newline is the only
						// break here; each count later becomes one output slot.
						if( 
							substring.indexOf('\n') != 0 ||
							(text.indexOf('\n') == 0 && substring.indexOf('\n') == 0) ||
							(tempText.indexOf('\n') != -1)
						)
						{
							lineBreaks++;
						}
					}
					tempText = substring;
					textWidth = textLength + offsetSpace;
				}
			}

			// On the last chunk the pending line is appended, since no later pass would write it
			// out.
			if(text.length() == 0 && substring.length() > 0)
				wrappedText.append(tempText);
		}
		
		// One slot per counted break plus one, e.g. lineBreaks 2 gives three lines.
		String[] wrappedStrings = new String[(lineBreaks + 1)];
		String indentText = "";
		String remainingText = wrappedText.toString();
		
		if( index > 0 )
		{
			for(int i = 0; i < index; i++)
			{
				indentText += ' ';
			}
		}
		
		int lineBreakOffset = 0;
		int counter;
		// Takes one newline-delimited line per pass, at most lineBreaks + 1 times, and stops when
		// no newline is left.
		for(counter = 0; (lineBreakOffset != -1) && ((lineBreaks + 1) != counter); counter++)
		{
			lineBreakOffset = remainingText.indexOf("\n");
			
			String line;
			if(lineBreakOffset == -1)
			{
				line = remainingText.substring(0, remainingText.length());
			}
			else
			{
				line = remainingText.substring(0, lineBreakOffset);
			}
			
			wrappedStrings[counter] = line.trim();
			
			if(index > 0)
				wrappedStrings[counter] = indentText + wrappedStrings[counter];
			
			// No newline is left, so this line consumed all of the remaining text.
			if(lineBreakOffset >= remainingText.length() || lineBreakOffset == -1)
			{
				remainingText = "";
				break;
			}
			remainingText = remainingText.substring(lineBreakOffset + 1, remainingText.length());
		}
		
		// Text left over after the loop is stored untrimmed in the slot at counter, with the
		// indent when one is used.
		if(lineBreaks > 0 && remainingText.length() > 0)
		{
			if(index > 0)
				wrappedStrings[counter] = indentText + remainingText;
			else
				wrappedStrings[counter] = remainingText;
		}
			
		return wrappedStrings;
	}
	
	/**
	 * Returns a value from minimum to maximum inclusive, swapping reversed bounds; masking the
	 * sign bit keeps the remainder non-negative. Example: randomRange(2, 3) takes a remainder
	 * modulo 2 and returns 2 or 3.
	 */
	public static final int randomRange(int minimum, int maximum)
	{
		if(maximum == minimum)
			return minimum;
		if(maximum < minimum)
		{
			int temp = minimum;
			minimum = maximum;
			maximum = temp;
		}
		return minimum + (random.nextInt() & 0x7fffffff) % (maximum - minimum + 1);
	}

	/**
	 * Returns 0 to limit - 1, and 0 for a limit of zero or less.
	 */
	public static final int randomInt(int limit)
	{
		if(limit <= 0)
			return 0;
		return (random.nextInt() & 0x7fffffff) % limit;
	}
	
	/**
	 * Half-open range check: true for firstIndex <= index < lastIndex.
	 */
	public static final boolean inRange(int index, int firstIndex, int lastIndex)
	{
		if(index < firstIndex)
			return false;
		if( index >= lastIndex)
			return false;
		else
			return true;
	}
	
	/**
	 * Reads resource "c": an int count followed by that many ints, used as the colour table. If
	 * the resource cannot be opened the result is null; a failure after allocation returns the
	 * table with the entries read so far.
	 */
	public static int[] readIntTable()
	{
		int table[] = null;
		try 
		{
			DataInputStream ds = new DataInputStream(openResource("c")); 
			entryCount = ds.readInt();
			table = new int[entryCount];
			
			for(int i = 0; i < entryCount ; i++)
			{
				table[i] = ds.readInt();
			}
			ds.close();
		}
		catch (Exception e) 
		{
		}
		return table;
	}

	/**
	 * Builds three fonts, all default, and overrides them from resource "f": a short count, then
	 * one short of bit flags per font. Bit 0 selects monospace, else bit 2 proportional, else the
	 * system face; bit 4 selects small, else bit 5 large, else medium; bits 6, 7 and 8 add bold,
	 * italic and underlined. Example: 0x50 has bits 4 and 6, giving a small bold system font.
	 * Missing data leaves the defaults.
	 */
	public static Font[] loadFonts()
	{
		Font[] fonts = new Font[3];
		for(int i = 0; i < 3; i++)
		{
			fonts[i] = Font.getDefaultFont();
		}
		
		try 
		{
			DataInputStream ds = new DataInputStream(openResource("f")); 
			short tableLength = ds.readShort();
			for(int i = 0; i < tableLength ; i++)
			{
				short val = ds.readShort();
				
				int typeFlag = 0;
				int sizeFlag = 0;
				int flag = 0;
				
				if((val >> 0 & 1) == 1)
					typeFlag = Font.FACE_MONOSPACE;
				else if((val >> 2 & 1) == 1)
					typeFlag = Font.FACE_PROPORTIONAL;
				
				if((val >> 4 & 1) == 1)
					sizeFlag = Font.SIZE_SMALL;
				else if((val >> 5 & 1) == 1)
					sizeFlag = Font.SIZE_LARGE;

				if((val >> 6 & 1) == 1)
					flag = Font.STYLE_BOLD;
				if((val >> 7 & 1) == 1)
					flag |= Font.STYLE_ITALIC;
				if((val >> 8 & 1) == 1)
					flag |= Font.STYLE_UNDERLINED;
				
				fonts[i] = Font.getFont(typeFlag, flag, sizeFlag);
			}
			ds.close();
		}
		catch (Exception e) 
		{
		}
		return fonts;
	}
	
	/**
	 * Opens the store "RECSTR" + number without creating it; any exception counts as absent, and
	 * an opened store is closed again.
	 */
	public static final boolean recordStoreExists(int recordstoreName) 
	{
		RecordStore tempRecordStore = null;
		
		try 
		{
			tempRecordStore = RecordStore.openRecordStore("RECSTR" + recordstoreName, false);
		}
		catch (Exception ex) 
		{
			return false;
		}
		
		if (tempRecordStore != null) 
		{
			try 
			{
				tempRecordStore.closeRecordStore();
			}
			catch (Exception ex) 
			{
			}
		}
		
		return true;
	}
	
	/**
	 * Removes the single record before deleting the store itself; errors are ignored, and a store
	 * that does not exist is left alone.
	 */
	public static final void deleteRecordStore(int recordstoreName) 
	{
		if (recordStoreExists(recordstoreName) == false) 
		{
			return;
		}
		
		try 
		{
			RecordStore rs = RecordStore.openRecordStore("RECSTR" + recordstoreName, false);
			
			if (rs.getNumRecords() == 1) 
			{
				rs.deleteRecord(1);
			}
			
			rs.closeRecordStore();
			RecordStore.deleteRecordStore("RECSTR" + recordstoreName);
		}
		catch (Exception ex) 
		{
		}
	}
	
	/**
	 * Returns the bytes of record 1, or null on any failure; recordStatus is 0 only when the read
	 * succeeded.
	 */
	public static final byte[] readRecord(int recordname) 
	{
		recordStatus = -1;
		RecordStore tempRecordStore = null;
		byte[] tempStringBuffer = null;
		
		try 
		{
			tempRecordStore = RecordStore.openRecordStore("RECSTR" + recordname, false);
			tempStringBuffer = tempRecordStore.getRecord(1);
			recordStatus = 0;
		}
		catch (Exception ex) 
		{
			tempStringBuffer = null;
			recordStatus = -1;
		}
		
		if (tempRecordStore != null) 
		{
			try 
			{
				tempRecordStore.closeRecordStore();
			}
			catch (Exception ex)
			{
			}
		}
		
		return tempStringBuffer;
	}
	
	/**
	 * Stores data as record 1, creating the store when needed, and returns recordStatus. A new
	 * empty store first gets a one-byte placeholder record so setRecord(1) has a target. The write
	 * is made only when free space is at least twice the data length; otherwise -2 is returned.
	 */
	public static final int writeRecord(int recordname, byte[] data) 
	{
		recordStatus = 0;
		RecordStore tempRecordStore = null;
		boolean failedOpenRecord = false;
		
		try 
		{
			tempRecordStore = RecordStore.openRecordStore("RECSTR" + recordname, true);
			
			if(tempRecordStore.getNumRecords() < 1)
			{
				tempRecordStore.addRecord(data,0,1);
				// Marks the store as just created; it is cleared only by a successful setRecord,
				// so a new store that was not written is deleted again after closing.
				failedOpenRecord = true;
			}
			
			if (tempRecordStore.getSizeAvailable() < data.length * 2) 
			{
				recordStatus = -2;
			}
			else 
			{
				tempRecordStore.setRecord(1, data, 0, data.length);
				failedOpenRecord = false;
			}
		}
		catch (RecordStoreNotFoundException e)
		{
			recordStatus = -2;
		}
		catch (Exception ex) 
		{
			recordStatus = -1;
		}
		
		if (tempRecordStore != null) 
		{
			try
			{
				tempRecordStore.closeRecordStore();
				if(failedOpenRecord)
					deleteRecordStore(recordname);
			}
			catch (Exception ex)
			{
			}
		}
		
		return recordStatus;
	}

	/**
	 * Prepares an empty buffer for a new record, reusing the existing stream objects.
	 */
	public static void resetWriteBuffer()
	{
		if(writeBuffer == null)
			writeBuffer = new ByteArrayOutputStream();
		else
			writeBuffer.reset();
		
		if(writer == null)
			writer = new DataOutputStream(writeBuffer);
	}
	
	/**
	 * Writes the buffer contents to the given record; an empty buffer writes nothing.
	 */
	public static void flushWriteBuffer(int record)
	{
		if(writeBuffer != null)
		{
			byte[] data = writeBuffer.toByteArray();
			if(data.length > 0)
				writeRecord(record, data);
		}
	}
	
	/**
	 * Also empties the write buffer, so a record can be read and rewritten in one sequence; the
	 * reader is replaced only when the record exists.
	 */
	public static void openReadBuffer(int record)
	{
		resetWriteBuffer();
		byte[] data = readRecord(record);
		if(data != null)
		{
			readBuffer = new ByteArrayInputStream(data);
			reader = new DataInputStream(readBuffer);
		}
	}

	/**
	 * Reads "/ldf": one skipped byte, the mode byte, then a length-prefixed default locale name;
	 * mode 3 adds a count byte and pairs of length-prefixed names. Lengths are read as signed
	 * bytes, so each name is at most 127 bytes. Returns 0, or -1 when the file is missing or
	 * cannot be read.
	 */
	public static int loadLocaleFile()
	{
		InputStream is;
		
		try {
			is = midlet.getClass().getResourceAsStream("/ldf");
		} catch(Exception e)
		{
			return -1;
		}

		if (is == null)
			return -1;

		int result = 0;
		try {
			is.read();
			localeMode = (byte) (is.read());
			
			byte[] data = new byte[(byte) is.read()];
			is.read(data);
			defaultLocale = new String(data);
			
			if(localeMode == 3)
			{
				byte tables = (byte) is.read();
				localeTable = new String[tables][2];
				for(int i = 0; i < tables; i++)
				{
					data = new byte[(byte)is.read()];
					is.read(data);
					localeTable[i][0] = new String(data);

					data = new byte[(byte)is.read()];
					is.read(data);
					localeTable[i][1] = new String(data);
				}
			}
		}
		catch (Exception e)
		{
			result = -1;
		}
		finally
		{
			try {
				is.close();
			} catch (Exception e2) {
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Picks currentLocale according to localeMode and then loads the string sections; mode 0
	 * returns -1 and loads nothing. In mode 3 a phone locale with no exact match in the table
	 * keeps the previous currentLocale. A null phone locale in mode 2 makes loadSection fall back
	 * to defaultLocale.
	 */
	public static int selectLocale(String phoneLocale)
	{
		int result = 0;
		
		switch(localeMode)
		{
			case 0:
				result = -1;
				break;
			case 1:
				HG.currentLocale = defaultLocale;
				break;
			case 2:
				HG.currentLocale = phoneLocale;
				break;
			case 3:
			{
				boolean searching = true;
				for(int i = 0; i < localeTable.length && searching; i++)
				{
					if(localeTable[i][0].compareTo(phoneLocale) == 0)
					{
						HG.currentLocale = localeTable[i][1];
						searching = false;
					}
				}
				break;
			}
			default:
				break;
		}
		
		if(result != -1)
		{
			result = loadAllSections();
		}
		
		return result;
	}

	/**
	 * Loads every section that has no strings yet and stops at the first one that fails, returning
	 * -1. Loaded sections other than type 1 that are not marked in sectionLoaded are dropped
	 * instead, and are not reloaded in the same call.
	 */
	public static int loadAllSections()
	{
		for( int i = 0; i < sectionNames.length ; i++)
		{
			if (sectionStrings[i] == null)
			{
				if(loadSection(i) == -1)
				{
					return -1;
				}
			}
			else
			if(sectionTypes[i] != 1 && !sectionLoaded[i])
			{
				sectionStrings[i] = null;
			}
		}
		
		return 0;
	}

	/**
	 * Loads one section file. The file starts with a 2-byte little-endian total size that counts
	 * those two bytes, followed by the section data: an encoding byte, a little-endian string
	 * count, and the offset table read by readString. Example: header bytes 0x10 0x01 give 0x0110
	 * = 272, so 270 data bytes are read. A short read leaves an empty string array and returns -1.
	 */
	public static int loadSection(int sectionIndex)
	{
		InputStream is = null;
		int result = 0;
		
		try
		{
			if(currentLocale == null)
				currentLocale = defaultLocale;
			String fullName = "/"+currentLocale+"."+sectionNames[sectionIndex]+"."+"lng";
			is = midlet.getClass().getResourceAsStream(fullName);
			
			if (is == null)
				result = -1;
			else
			{
				byte[] header = new byte[2];
				is.read(header, 0, 2);
				int length = (((header[1] & 0xFF) << 8) | (header[0] & 0xFF)) - 2;
				
				if (length < 0)
					result = -1;
				else
				{
					byte[] data = new byte[length];
					// A stream may return less than asked in one read, so reading goes on until
					// the section is complete or the stream ends.
					int read = 0;
					int n = 0;
					while(read < length && (n = is.read(data, read, length - read)) > 0)
						read += n;
					if(read != length)
					{
						sectionStrings[sectionIndex] = new String[0];
						result = -1;
					}
					else
					{
						// The string count is stored little-endian in data bytes 1 and 2, right
						// after the encoding byte.
						int stringCount = ((data[2] & 0xFF) << 8) | (data[1] & 0xFF);
						stringData = data;
						sectionStrings[sectionIndex] = new String[stringCount];
						for(int i = 0; i < stringCount; i++)
						{
							sectionStrings[sectionIndex][i] = readString(i);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			result = 0;
		} 
		finally {
			try {
				is.close();
			} catch (Exception e) {
			}
			// Cleared in every case, so the raw bytes are held only while this section decodes.
			stringData = null;
		}

		return result;
	}

	/**
	 * Decodes one string from stringData. Offset entries are little-endian pairs starting at byte
	 * 3, and each string ends where the next one starts. For id 0: after the increment
	 * offsetOffset is 2, the start comes from bytes 3 and 4 and the end from bytes 5 and 6. Byte 0
	 * picks the encoding, and carriage returns become newlines so wrapText breaks there.
	 */
	public static String readString(int stringID)
	{
		String retString = "";
		
		// Without a string mode every lookup returns a fixed placeholder string.
		if(localeMode == 0)
			return "null_3";
		
		stringID++;
		int offsetOffset = stringID * 2;
		// Only the position of the offset entry is range-checked here; a start offset beyond the
		// data gives an empty string.
		if (offsetOffset < 0 || offsetOffset >= stringData.length)
		{
			return "";
		}

		int endOffset = ((stringData[offsetOffset + 4] & 0xFF) << 8) | (stringData[offsetOffset + 3] & 0xFF);
		int startOffset = ((stringData[offsetOffset + 2] & 0xFF) << 8) | (stringData[offsetOffset + 1] & 0xFF);
		if (startOffset >= stringData.length)
		{
			return "";
		}
		byte[] rawString = new byte[endOffset - startOffset];
		System.arraycopy(stringData, startOffset, rawString, 0, rawString.length);
		switch (stringData[0])
		{
			case 0:
				// Encoding 0 uses the platform's default character encoding.
				retString = new String(rawString, 0, rawString.length).replace('\r', '\n');
				break;
			
			case 1:
			{
				StringBuffer twoByteString = new StringBuffer(rawString.length / 2);
				// Encoding 1 is two bytes per character, low byte first; an odd trailing byte is
				// dropped.
				for(int i = 0; i < (rawString.length-1); i += 2)
				{
					twoByteString.append((char) (((rawString[i + 1] & 0xFF) << 8) | (rawString[i] & 0xFF)));
				}
				retString = twoByteString.toString().replace('\r', '\n');
				break;
			}
			
			case 2:
			{
				// prefix the length so that readUTF can decode the bytes
				byte[] rawStringUTF = new byte[rawString.length + 2];
				// Encoding 2: readUTF expects a 2-byte big-endian length before the bytes; a
				// decoding error leaves the empty string.
				rawStringUTF[0] = (byte)(rawString.length >>> 8);
				rawStringUTF[1] = (byte)(rawString.length);
				System.arraycopy(rawString, 0, rawStringUTF, 2, rawString.length);
				try
				{
					retString = new DataInputStream(new ByteArrayInputStream(rawStringUTF)).readUTF().replace('\r', '\n');
				}
				catch(Exception e)
				{
				}
				break;
			}

			default:
				break;
		}
		
		return retString;
	}

	/**
	 * Looks up a packed string id: bits 16 to 23 pick the section and the low 16 bits the string.
	 * Example: 65538 is 0x10002, section 1 string 2; 131080 is 0x20008, section 2 string 8.
	 * Unknown ids and unloaded sections give "". A type 4 section is loaded on first use and the
	 * lookup is repeated once it has strings.
	 */
	public static String getString(int stringID)
	{
		String str = "";
		
		int kind = stringID & 0xFFFF;
		int sectionID = (stringID & 0xFF0000) >> 16;
		
		if(sectionStrings != null && sectionID >= 0 && sectionID < sectionStrings.length)
		{
			if(sectionStrings[sectionID] == null)
			{
				if (sectionTypes[sectionID] == 4)
				{
					loadSection(sectionID);
					if(sectionStrings[sectionID] != null)
						str = getString(stringID);
				}
			}
			else if(kind >= 0 && kind < sectionStrings[sectionID].length && sectionStrings[sectionID][kind] != null)
			{
				str = sectionStrings[sectionID][kind];
			}
		}
		return str;
	}

	/**
	 * Makes sure row playerId has a Player. A row already bound to a file is kept; otherwise a row
	 * with the same file id is shared through its slot index; otherwise the file is loaded,
	 * realized and prefetched. Errors are swallowed, so success is judged by whether the slot ends
	 * up non-null.
	 */
	public static void startPlayer(int playerId)
	{
		if(playerId < 0)
			return;
		
		int trackId = levels[playerId][0];
		int fileId = levels[playerId][1];
		int audioId = levels[playerId][2];
		
		boolean loadFlag = true;
		
		if(playerState[playerId][1] != -1)
		{
			loadFlag = false;
		}
		
		if(loadFlag)
		{
			// reuse a player that already holds the same file
			for(int i = 0; i < trackCount; i++)
			{
				if(playerState[i][1] == fileId)
				{
					loadFlag = false;
					playerState[playerId][0] = trackId;
					playerState[playerId][1] = playerState[i][1];
					playerState[playerId][2] = i;
					break;
				}
			}
		}
		
		if(loadFlag)
		{
			String fileSuffix = "";
			
			if (fileId < 10)
				fileSuffix = "0";
	
			// File names are "/" plus the file id padded to two digits plus the format's
			// extension, e.g. file 5 in format 0 gives "/05.mid" and file 12 gives "/12.mid".
			String tempFile = "/" + fileSuffix + fileId + audioExtensions[audioId];
			String context = audioMimeTypes[audioId];
			InputStream stream = null;
			try 
			{
				stream = midlet.getClass().getResourceAsStream(tempFile);
			}
			catch(Exception e)
			{
			}
			try
			{
				stream.available();
				players[playerId] = Manager.createPlayer(stream, context);
			}
			catch( Exception e )
			{
			}
			
			Player player = (Player)players[playerId];
			try
			{
				player.realize();
			}
			catch( Exception e )
			{
			}

			try
			{
				player.prefetch();
			}
			catch( Exception e )
			{
			}
			
			// In listener mode the MIDlet receives this player's events through playerUpdate; in
			// timer mode no listener is added.
			if(!useTimer)
			{
				try
				{
					player.addPlayerListener(midlet);
				}
				catch( Exception e )
				{
				}
			}

			players[playerId] = player;
			playerState[playerId][0] = trackId;
			playerState[playerId][2] = playerId;
			playerState[playerId][1] = fileId;

			try
			{
				stream.close();
			}
			catch( Exception e )
			{
			}
		}
		
		// The slot this row points to still has no Player: every row bound to the same file is
		// reset so none keeps pointing at it, and the load is retried.
		if(players[playerState[playerId][2]] == null)
		{
			for(int i = 0; i < trackCount; i++)
			{
				if(playerState[i][1] == playerState[playerId][1])
				{
					playerState[i][2] = -1;
					playerState[i][1] = -1;
					playerState[i][0] = -1;
				}
			}
			
			retryCount++;
			
			if(retryCount <= 2)
				startPlayer(playerId);
		}
	}

	/**
	 * Starts a track only if its priority (column 3) is strictly higher than that of every playing
	 * row; with nothing playing the bar is Integer.MIN_VALUE, so any track qualifies. Example: a
	 * priority 5 track is playing; a new priority 5 or priority 0 track is not started.
	 * Lower-priority tracks are stopped first, then up to three attempts are made to get a
	 * prefetched player, calling stopAll between failed attempts.
	 */
	public static void playTrack( int trackId )
	{
		Player player = null;
		int toBeStarted = findTrack(trackId);
		int newLev = Integer.MIN_VALUE;
		
		if(toBeStarted < 0)
			return;

		for(int i = 0; i < trackCount; i++)
		{
			if(playerStatus[i] == 0)
			{
				int oldLev = levels[i][3];
				if(newLev < oldLev)
					newLev = oldLev;
			}
		}

		boolean highestLevel = false;
		if(toBeStarted >= 0)
			highestLevel = (levels[toBeStarted][3] > newLev);

		if(highestLevel)
		{
			stopOthers(trackId);
			int playerIndex = playerState[toBeStarted][2];
			boolean prefetchFinished = false;
			while(!prefetchFinished && prefetchAttempts < 3)
			{
				if(playerIndex < 0)
				{
					startPlayer(toBeStarted);
					playerIndex = playerState[toBeStarted][2];
				}
				
				if(playerIndex >= 0 && players[playerIndex] != null)
				{
					player = (Player)players[playerIndex];
					prefetchFinished = (player.getState() == Player.PREFETCHED);
					if(!prefetchFinished)
						stopAll();
				}
				
				prefetchAttempts++;
			}
			
			prefetchAttempts = 0;
			if(prefetchFinished)
			{
				try
				{
					int state = player.getState();
					if(state != Player.PREFETCHED && state != Player.CLOSED)
					{
						player.prefetch();
					}
				}
				catch( Exception e )
				{
					return;
				}
			
				try
				{
					if(seekToStart)
					{
						player.setMediaTime(0L);
					}
				}
				catch( Exception e )
				{
				}

				try
				{
					player.setLoopCount(1);
					player.start();
					// Status 0 is set only after start() returned, so a player that failed to
					// start is not reported as playing.
					playerStatus[ toBeStarted ] = 0;
				}
				catch( Exception e )
				{
				}
			
				// In timer mode the end time comes from the duration column in milliseconds, or
				// else from the player's duration, which is in microseconds. Example: row 0 has
				// 18540, so it ends 18.54 seconds after starting.
				if(useTimer)
				{
					int dur = levels[toBeStarted][7];
					if(dur > 0)
					{
						trackEndTimes[toBeStarted] = System.currentTimeMillis() + dur;
					}
					else
					{
						trackEndTimes[toBeStarted] = System.currentTimeMillis() + (player.getDuration()/1000L);
					}
				}
			}
		}
	}

	/**
	 * Stops a track's player and marks the row stopped. Unless flag bit 1 (value 2) of column 4 is
	 * set, the player is also deallocated and closed and the row is cleared, so the next play
	 * loads it again.
	 */
	public static void stopTrack( int trackId )
	{
		if(trackId < 0) return;
		
		int playerId = findTrack(trackId);
		
		int playerIndex = playerState[playerId][2];
		
		if(playerIndex < 0)
			return;
		
		Player aplayer = (Player)players[playerIndex];

		try
		{
			if( aplayer.getState() != Player.CLOSED )
				aplayer.stop();
		}
		catch( Exception e )
		{
		}

		playerStatus[playerId] = 1;

		// release the player unless it is marked to stay loaded
		if( (levels[playerId][4] >> 1 & 1) != 1 )
		{
			try
			{
				if( aplayer.getState() == Player.PREFETCHED )
					aplayer.deallocate();
				
				if( aplayer.getState() == Player.REALIZED ||
					aplayer.getState() == Player.UNREALIZED )
					aplayer.close();
			}
			catch( Exception e )
			{
			}
			players[playerId] = null;
			playerState[playerId][0] = -1;
			playerState[playerId][1] = -1;
			playerState[playerId][2] = -1;
			playerStatus[playerId] = -1;
		}
	}

	/**
	 * Handles Player events in listener mode only. The event's player is matched to its slot, and
	 * then to the playing row that uses that slot. STOPPED pauses the row; END_OF_MEDIA pauses it,
	 * marks it ended (2) and lets onTrackEnded chain a follow-up track.
	 */
	public void playerUpdate(Player parPlayer, String parEvent, Object parEventData)
	{
		if(useTimer || paused)
			return;
		
		int playerId = -1;
		
		for(int i = 0; i < trackCount; i++)
		{
			if(parPlayer == (Player)players[i])
			{
				playerId = i;
				break;
			}
		}
		
		int refId = -1;
		int trackId = -1;
		for(int i = 0; i < trackCount; i++)
		{
			if(playerId == playerState[i][2] && playerStatus[i] == 0)
			{
				refId = playerState[i][0];
				trackId = findTrack(refId);
				break;
			}
		}

		if(trackId < 0)
			return;
		
		if(parEvent == PlayerListener.STOPPED)
		{
			pauseTrack(refId);
			return;
		}
		if(parEvent == PlayerListener.END_OF_MEDIA)
		{
			pauseTrack(refId);
			playerStatus[trackId] = 2;
			onTrackEnded(trackId);
		}
	}

	/**
	 * Prepares playback: builds the track table, allocates the per-row arrays on the first call
	 * only, resets every row and loads the rows with flag bit 0 set. Loader progress covers 0 to
	 * 49 percent, e.g. row 10 of 31 gives 10 * 50 / 31 = 16. The playback thread is started once
	 * any row has the synchronized flag (bit 2) or timer mode is on.
	 */
	public static void initPlayers()
	{
		initTrackTable();
		
		trackCount = levels.length;
		if(players == null)
		{
			players = new Object[trackCount];
			playerState = new int[trackCount][4];
			playerStatus = new byte[trackCount];
			pendingTrack = new int[trackCount];
			trackEndTimes = new long[trackCount];
		}
		
		for(int i = 0; i< trackCount; i++)
		{
			playerState[i][0] = -1;
			playerState[i][1] = -1;
			playerState[i][2] = -1;
			playerStatus[i] = -1;
			pendingTrack[i] = -1;
			trackEndTimes[i] = -1L;
			players[i] = null;
		}

		// Old Player references were just dropped, so memory is reclaimed before new players are
		// created.
		System.gc();

		boolean initReleaser = false;
		
		for( int i=0; i < trackCount; i++)
		{
			// Column 4 flags: bit 0 load at start, bit 1 stay loaded after stop, bit 2
			// synchronized playback, bit 3 music class, bit 4 the stopOthers exception. Example:
			// 12 sets bits 2 and 3, while 4 sets bit 2 only.
			int flags = levels[i][4];
			boolean synchPlayback = (flags >> 2 & 1) == 1;
			boolean initItem = (flags >> 0 & 1) == 1;
		
			if(initItem && players[i] == null)
				startPlayer(i);
			
			if(synchPlayback || useTimer)
				initReleaser = true;
			
			if(GameView.loader != null)
			{
				Loader.progress = i * 50 / trackCount;
				Thread.yield();
			}
		}
		
		if(initReleaser && soundThread == null)
		{
			soundThread = new PlaybackThread();
			soundThread.start();
		}
		initialized = true;
	}

	/**
	 * Requests a track, subject to the sound settings. A track whose row has a group (column 5 >=
	 * 0) is swapped for a random member of that group, itself included. Synchronized tracks go to
	 * the playback thread queue and others to queueTrack; a row not yet playing is marked 4.
	 * Example: track 2 is in group 1, so the request plays track 2 or 3 when both files exist.
	 */
	public static void playNext(int nextTrack)
	{
		if(nextTrack < 0)
			return;
 
		int playerId = findTrack(nextTrack);
	
		if(playerId < 0)
			return;
	
		int flags = levels[playerId][4];
		// Music-class tracks (bit 3) need sound flag 0, other tracks need flag 1 except row 0, and
		// nothing plays when all sound is off.
		if( ((flags >> 3 & 1) == 1 && !isSoundOn(0)) ||
		    ((flags >> 3 & 1) != 1 && !isSoundOn(1) && playerId != 0) ||
		    isSoundOn(-1))
		{
			return;
		}
	
		boolean synchPlayback = (flags >> 2 & 1) == 1 || useTimer;
	
		int trackId = nextTrack;

		if(levels[playerId][5] >= 0)
		{
			// pick a random track of the same group
			Vector vec = new Vector(1,1);
			int group = levels[playerId][5];
			
			for(int i = 0; i < trackCount; i++)
			{
				if(levels[playerId][5] >= 0 && levels[i][5] == group)
					vec.addElement(new Integer(levels[i][0]));
			}
		
			int size = vec.size();
			if(size > 1)
			{
				trackId = ((Integer)vec.elementAt(randomInt(size))).intValue();
			}
		}
		
		boolean draw = true;
		// With autoAdvance a row that is already playing is not requested again.
		if( autoAdvance && playerStatus[playerId] == 0 )
			draw = false;
		
		if(draw)
		{
			if(synchPlayback)
			{
				if(!PlaybackThread.running)
				{
					soundThread = new PlaybackThread(); 
					soundThread.start();
				}
				PlaybackThread.queue(trackId);
			}
			else
			{
				queueTrack(trackId);
			}
			
			if(playerStatus[playerId] != 0)
				playerStatus[playerId] = 4;
		}
	}

	/**
	 * Stops rows of lower priority than the given track that are playing or requested, and also
	 * any row that has ended regardless of priority. A row with the caution bit (bit 4) is stopped
	 * only when its music-class bit matches the new track's, e.g. a new music track spares a
	 * caution row that is not music.
	 */
	public static void stopOthers( int trackId )
	{
		int playerId = findTrack(trackId);
		
		if(playerId < 0)
			return;
		
		int level = levels[playerId][3];
		
		boolean highestLevel = (levels[playerId][4] >> 3 & 1) == 1;
		
		for(int i = 0; i < trackCount; i++)
		{
			boolean playerPlaying = levels[ i ][3] < level;
			if(playerStatus[i] != 0 && playerStatus[i] != 4)
				playerPlaying = false;
			
			if(playerStatus[i] == 2)
				playerPlaying = true;
			
			if( playerPlaying )
			{
				int activeTrack = playerState[i][0];
				boolean priorities = (levels[i][4] >> 3 & 1) == 1;
				boolean caution = (levels[i][4] >> 4 & 1) == 1;

				boolean overStop = false;
				if(caution)
				{
					if((priorities && highestLevel) || (!priorities && !highestLevel))
					{
						overStop = true;
					}
				}
				else
				{
					overStop = true;
				}
				if(overStop)
				{
					stopIfNotCurrent(activeTrack, trackId);
				}
			}
		}
	}
	
	/**
	 * Stops the given member track unless it is the requested track and already playing or
	 * requested while autoAdvance is on. Sequential mode stops everything; otherwise only that row
	 * is paused. Row 0 and unknown tracks are left alone.
	 */
	public static void stopIfNotCurrent(int memberTrackId, int trackId)
	{
		boolean doStop = true;
		
		int playerId = findTrack(memberTrackId);
		if(playerId > 0)
		{
			if(autoAdvance && memberTrackId == trackId &&
				(playerStatus[playerId] == 0 || playerStatus[playerId] == 4))
			{
				doStop = false;
			}
			
			if(doStop)
			{
				if(sequentialPlay)
				{
					stopAll();
				}
				else
				{
					playerStatus[playerId] = 1;
					pauseTrack(memberTrackId);
				}
			}
		}
	}

	/**
	 * Tracks without the synchronized flag are stopped directly when timer mode is off; all others
	 * are paused through the playback thread.
	 */
	public static void pauseTrack(int trackId)
	{
		if(trackId < 0)
			return;
		
		int playerId = findTrack(trackId);

		if((levels[playerId][4] >> 2 & 1) != 1 && !useTimer)
			stopTrack(trackId);
		else
			PlaybackThread.pause(trackId);
	}

	/**
	 * Decides what follows a finished row. A follow-up track in column 6 is played first, e.g. row
	 * 0 chains to track 1. A music-class row that ended picks another track of its group; with
	 * only one other candidate nothing is picked and the same track is requested, and playNext
	 * then draws again from the whole group.
	 */
	public static boolean onTrackEnded(int playerId)
	{
		boolean result = false;
		int trackId = playerState[playerId][0];
		
		if(playerId >= 0)
		{
			boolean priorities = (levels[playerId][4] >> 3 & 1) == 1;
			boolean ended = playerStatus[playerId] == 2;
			
			if(levels[playerId][6] > 0)
			{
				playerStatus[playerId] = 2;
				playNext(levels[playerId][6]);
				return true;
			}
			
			if(priorities && ended)
			{
				int searchedTrackID = trackId;
				if(levels[playerId][5] >= 0)
				{
					int group = levels[playerId][5];
					
					Vector vec = new Vector(1,1);
					
					for( int i = 0; i < trackCount ; i++ )
					{
						if(levels[playerId][5] >= 0 && levels[i][5] == group
								&& trackId != levels[i][0])
							vec.addElement(new Integer(levels[i][0]));
					}
					
					int size = vec.size();
					if( size > 1)
					{
						while(searchedTrackID == trackId)
							searchedTrackID = ((Integer)vec.elementAt(randomInt(size))).intValue();
					}
				}
				if(searchedTrackID < 0)
					searchedTrackID = levels[playerId][0];
				
				playerStatus[playerId] = 2;
				playNext(searchedTrackID);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Pauses the track of every row; rows without a track have -1, which pauseTrack ignores.
	 */
	public static void stopAll()
	{
		for(int i = 0 ; i < trackCount ; i++)
			pauseTrack(playerState[i][0]);
	} 
	
	/**
	 * Does nothing while paused. In sequential mode a new track replaces the queued one only if
	 * its priority is strictly higher, so of equal priorities the first one stays; otherwise the
	 * track is played right away.
	 */
	public static void queueTrack( int trackId )
	{
		if(paused)
			return;
		
		if(sequentialPlay)
		{
			boolean replace = true;
			if(queuedTrack >= 0)
			{
				int playerId = findTrack(queuedTrack);
				int searchedId = findTrack(trackId);
				
				int oldLev = levels[playerId][3];
				if(levels[searchedId][3] <= oldLev)
					replace = false;
			}
			
			if(replace)
				queuedTrack = trackId;
		}
		else
		{
			playTrack(trackId);
		}
		
		findTrack(queuedTrack);
	}
	
	/**
	 * Plays the queued track, if any, and clears the queue.
	 */
	public static void playQueued()
	{
		if(queuedTrack >= 0)
		{
			findTrack(queuedTrack);
			playTrack(queuedTrack);
			queuedTrack = -1;
		}
	}
	
	/**
	 * Pauses every playing or requested row and remembers its track for resumeAll. The start time
	 * is recorded only on the first call, so repeated calls keep the original pause time.
	 */
	public static void pauseAll()
	{
		if(!paused)
			pauseStartTime = System.currentTimeMillis();
		
		paused = true;
		
		for(int i = 0; i < trackCount; i++)
		{
			if(playerStatus[i] == 0 || playerStatus[i] == 4)
			{
				int trackId = playerState[i][0];
				pendingTrack[i] = trackId;
				pauseTrack(trackId);
				playerStatus[i] = 3; 
			}
		}
	}
	
	/**
	 * Requests again each row paused by pauseAll. In timer mode end times are shifted by the pause
	 * length, e.g. an end time of 10000 with a pause from 4000 to 7000 becomes 13000, so tracks
	 * are not cut short.
	 */
	public static void resumeAll()
	{
		paused = false;
		
		for(int i = 0; i < trackCount ; i++)
		{
			if(playerStatus[i] == 3)
			{
				int trackId = pendingTrack[i];
				if(useTimer)
				{
					long sub = System.currentTimeMillis() - pauseStartTime;
				
					if(trackEndTimes[i] > 0L)
						trackEndTimes[i] += sub;
				}
				playNext(trackId);
			}
		}
	}
	
	/**
	 * Returns the row currently bound to the track id, else the row whose table entry has that id,
	 * else -1; rows and track ids differ once missing files are dropped from the table.
	 */
	public static int findTrack(int trackId)
	{
		int playerId = -1;
		
		for( int i = 0; i < trackCount; i++)
		{
			if(playerState[i][0] == trackId)
			{
				playerId = i;
				break;
			}
		}
		
		if(playerId == -1)
		{
			for(int i = 0; i < trackCount; i++)
			{
				if(levels[i][0] == trackId)
				{
					return i;
				}
			}
		}

		return playerId;
	}

	/**
	 * Returns the track's row status, or -1 for an unknown track.
	 */
	public static int getTrackStatus(int trackId)
	{
		int status = -1;
		
		int playerId = findTrack(trackId);
		
		if(playerId >= 0)
			status = playerStatus[playerId];
		
		return status;
	}
	
	/**
	 * Builds levels from the full track table, keeping only rows whose audio file exists; the rows
	 * keep their order. Example: if file 10 were missing, the row for track 6 would be dropped and
	 * track 7 would move to row 6.
	 */
	private static void initTrackTable()
	{
		int amount = 0;
		int[][] tracks = new int[][] {
			{ 0, 0, 0, 0, 4, -1, 1, 18540 },
			{ 1, 1, 0, 0, 12, -1, -1, 66472 },
			{ 2, 2, 0, 0, 12, 1, -1, 90650 },
			{ 3, 3, 0, 0, 12, 1, -1, 83334 },
			{ 4, 4, 0, 0, 12, 2, -1, 71887 },
			{ 5, 5, 0, 0, 12, 2, -1, 81385 },
			{ 6, 10, 0, 5, 4, -1, -1, 3995 },
			{ 7, 11, 0, 5, 4, -1, -1, 7437 },
			{ 8, 12, 0, 5, 4, -1, -1, 2835 },
			{ 9, 20, 0, 1, 4, -1, -1, 258 },
			{ 10, 21, 0, 0, 4, -1, -1, 298 },
			{ 11, 22, 0, 0, 4, -1, -1, 1087 },
			{ 12, 23, 0, 0, 4, -1, -1, 1436 },
			{ 13, 24, 0, 0, 4, -1, -1, 916 },
			{ 14, 30, 0, 0, 4, -1, -1, 488 },
			{ 15, 31, 0, 2, 4, -1, -1, 1717 },
			{ 16, 32, 0, 3, 4, -1, -1, 530 },
			{ 17, 33, 0, 1, 4, -1, -1, 480 },
			{ 18, 34, 0, 0, 4, -1, -1, 2996 },
			{ 19, 35, 0, 0, 4, -1, -1, 489 },
			{ 20, 36, 0, 0, 4, -1, -1, 1070 },
			{ 21, 40, 0, 0, 4, -1, -1, 256 },
			{ 22, 41, 0, 2, 4, -1, -1, 518 },
			{ 23, 42, 0, 3, 4, -1, -1, 1210 },
			{ 24, 43, 0, 1, 4, -1, -1, 1725 },
			{ 25, 44, 0, 0, 4, -1, -1, 1309 },
			{ 26, 45, 0, 0, 4, -1, -1, 518 },
			{ 27, 46, 0, 0, 4, -1, -1, 2586 },
			{ 28, 50, 0, 0, 4, -1, -1, 1391 },
			{ 29, 51, 0, 0, 4, -1, -1, 940 },
			{ 30, 52, 0, 0, 4, -1, -1, 2602 }
		};
		
		// keep only the tracks whose files are present
		int[] table = new int[tracks.length];
		for(int i= 0 ; i < tracks.length ; i++)
		{
			String filename;
			if(tracks[i][1] < 10)
				filename = "/0"+tracks[i][1]+audioExtensions[tracks[i][2]];
			else
				filename = "/"+tracks[i][1]+audioExtensions[tracks[i][2]];
			
			InputStream track = "".getClass().getResourceAsStream(filename);
			if(track == null)
			{
				table[i] = 0;
			}
			else
			{
				table[i] = 1;
				amount++;
				try { track.close(); } catch (Exception e) {}
			}
		}
		
		levels = new int[amount][8];
		
		int index = 0;
		for(int i= 0 ; i < tracks.length ; i++)
		{
			if(table[i] == 1)
			{
				System.arraycopy(tracks[i], 0, levels[index], 0, tracks[i].length);
				index++;
			}
		}
	}
	
	/**
	 * Rebuilds the pause screen's items: 5 items, or 6 in survival mode. The list is a command
	 * item (text 150, command 3), a link to screen 61 or to 60 in survival mode, in survival mode
	 * a link to screen 59, links to screens 2 and 4, and a type 2 item with argument 3 and extra
	 * 0. Example: survival mode needs 6 * 4 = 24 ints. The array grows only when too short; a
	 * longer one keeps trailing items cleared to -1.
	 */
	public static void buildMenuItems(int screen)
	{
		int[] items = screenItems[screen];
		int tempLength = 5;
		
		if(GameView.survivalMode)
			tempLength++;

		tempLength *= 4;
		
		if(items == null || items.length < tempLength)
		{
			screenItems[screen] = null;
			screenItems[screen] = new int[tempLength];
		}
		
		clearMenu(screen);
		
		items = screenItems[screen];

		int offset = 0;

		items[0] = 150;
		items[1] = 3;
		items[2] = 101;
		offset += 4;
		
		items[4] = 105;
		if(GameView.survivalMode)
		{
			items[5] = 60;
		}
		else
		{
			items[5] = 61;
		}
		items[6] = 100;
		offset += 4;
		
		if(GameView.survivalMode)
		{
			items[8] = 153;
			items[9] = 59;
			items[10] = 100;
			offset += 4;
		}

		items[offset + 0] = 143;
		items[offset + 1] = 2;
		items[offset + 2] = 100;
		offset += 4;
		items[offset + 0] = 108;
		items[offset + 1] = 4;
		items[offset + 2] = 100;
		offset += 4;
		items[offset + 1] = 3;
		items[offset + 2] = 2;
		items[offset + 3] = 0;
		offset += 4;
		
		screenItems[screen] = items;
	}
	
	/**
	 * Fills one grid entry per level listed in GameView.levelList, whose entry 0 is the count.
	 * Each entry holds the name, the cost from the high 16 bits of column 9 (e.g. 0x01F40000 gives
	 * 500), the highest unlocked stage and an availability flag. The last played level is
	 * preselected with its stage unless it turns out unavailable.
	 */
	public static void buildLevelMenu()
	{
		int level = GameView.levelList[0];
		
		if(menuItems == null || menuItems.length != (level*4))
		{
			menuItems = null;
			menuItems = new int[level*4];
		}
		
		selectedIndex = 0;
		
		int offset = 0;
		for(int i = 0; i < level; i++)
		{
			int category = GameView.levelList[i+1];
			int index = GameView.levelIndex[category];
			
			short score = (short) ((GameView.buildingTypes[index][9] & 0xFFFF0000) >> 16);
			int stageCount = GameView.getStageCount(index);
			
			int stage = 0;
			for( int k = 0; k < stageCount; k++)
				if( GameView.isStageUnlocked(GameView.getStageId(index, k)) )
					stage = k;
			
			if(GameView.lastLevel >= 0 && index == GameView.lastLevel)
			{
				selectedIndex = i;
				stage = GameView.lastStage;
			}
			
			int avail = 1;

			// A type 4 level becomes unavailable once a placed building's type, less its variant
			// number, leads back to this level's base type.
			if (GameView.buildingTypes[index][3] == 4) 
			{
				for (int s = 0; s < GameView.buildings.length; s++) 
				{
					int dest = GameView.buildings[s][5];
					
					if (dest >= 0 && dest < GameView.buildingTypes.length && dest - GameView.buildingTypes[dest][1] == index) 
					{
						avail = 0;
					}
				}
			}
			
			// A type 9 level becomes unavailable once the item count has reached the rank.
			if (GameView.buildingTypes[index][3] == 9 && GameView.getItemCount() >= GameView.getRank())
			{
				avail = 0;
			}
			
			int set = GameView.buildingTypes[index][13];
			int[][] setArray = GameView.requirements[set];
			
			// Every requirement pair names a completion flag; a missing flag makes the level
			// unavailable unless everything is unlocked.
			for (int j = 0; j < setArray.length; j++)
			{
				int[] requirement = setArray[j];
				int id = GameView.getFlagIndex(requirement[0], requirement[1]-1);
				
				if ((GameView.completedFlags >> id & 1L) != 1L && !GameView.allUnlocked)
					avail = 0;
			}
			
			if (avail == 0 && selectedIndex == i)
			{
				selectedIndex = 0;
				stage = 0;
			}
			
			menuItems[offset + 0] = GameView.buildingTypes[index][2];
			menuItems[offset + 1] = score;
			menuItems[offset + 3] = avail;
			menuItems[offset + 2] = stage;
			offset += 4;
		}
	}
	
	/**
	 * Shows one grid entry for the current team level: the low two bits of teamLevels minus 1 pick
	 * the upgrades row, e.g. bits equal to 2 select row 1.
	 */
	public static void buildMainMenu()
	{
		if(menuItems == null || menuItems.length != 4)
		{
			menuItems = null;
			menuItems = new int[4];
		}
		
		selectedIndex = 0;
		
		int level = (int) (GameView.teamLevels >> 0 & 3L) - 1;
		
		short score = (short) ((GameView.upgrades[0+level][3] & 0xFFFF0000) >> 16);
		
		menuItems[0] = GameView.upgrades[0+level][2];
		menuItems[1] = score;
		menuItems[3] = 1;
		menuItems[2] = level;
	}

	/**
	 * Collects the actions for the building under the cursor and stores each as text, icon frame,
	 * the command that grid command 50 runs, and state 1. Entries appear in the order: upgrade,
	 * drop, store, repair, modify, bow, move. Example: the upgrade entry runs command 52, which
	 * opens screen 50.
	 */
	public static void buildItemActionMenu(int screen)
	{
		int[] items = screenItems[screen];
		
		int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
		int[] row = GameView.buildings[ref];
		int[] data = GameView.buildingTypes[row[5]];

		GameView.selectedBuilding = ref;
		
		boolean hasLevels = false;
		boolean canMove = false;
		boolean isStore = false;
		boolean canModify = false;
		boolean needsRepair = false;
		boolean canDrop = false;
		boolean hasBow = false;
		
		int count = 0;
		
		if (data[0] != 1 && data[3] != 10 && data[3] != 11) 
		{
			canMove = true;
			count++;
		}
		if (data[0] == 14)
		{
			canDrop = true;
			count++;
		}
		if (data[0] == 10)
		{
			isStore = true;
			count++;
		}
		if (GameView.getStageCount(row[5]) > data[1]+1 && (!isStore || GameView.upgradeTimer < 0))
		{
			hasLevels = true;
			count++;
		}
		// Repair is offered when the low 16 bits of column 12 (current) are below the high 16 bits
		// (maximum), e.g. 0x00640032 gives 50 against 100.
		if ((short) (row[12] & 0xFFFF) < (short) ((row[12] & 0xFFFF0000) >> 16) && data[3] != 6)
		{
			needsRepair = true;
			count++;
		}
		if (data[0] == 6 || data[0] == 3 || data[0] == 13 || data[0] == 17 || data[0] == 11)
		{
			canModify = true;
			count++;
		}

		int bowTarget = 0;
		
		// The bow entry needs a negative column 9 and a non-positive high half of column 20, and
		// only upgrade group 0 qualifies.
		if (row[9] < 0 && (short)((row[20] & 0xFFFF0000) >> 16) <= 0)
		{
			for (int j = 0; j < GameView.upgrades.length; j += 3) 
			{
				int id = GameView.upgrades[j][0];
				
				int val = (int) (GameView.teamLevels >> id & 3L);
				int level = row[8] >> id & 3;
				boolean isBow = (data[20] >> id & 1) == 1;
				
				if (level == 0 && val > 0 && isBow && id == 0) 
				{
					bowTarget = GameView.upgrades[j][2];
					hasBow = true;
					count++;
				}
			}
		}
		
		int size = count * 4;
		if(menuItems == null || menuItems.length != size)
		{
			menuItems = null;
			menuItems = new int[size];
		}
		// The selection is reset only when there is at least one entry.
		if(count > 0)
		{
			selectedIndex = 0;
		}
		
		int offset = 0;
		
		if (hasLevels)
		{
			if (data[0] == 3) 
			{
				menuItems[0] = 207;
			}
			else 
			{
				menuItems[0] = 45;
			}
			menuItems[1] = 34;
			menuItems[3] = 1;
			menuItems[2] = 52;
			offset += 4;
		}
		
		if (canDrop) 
		{
			menuItems[offset + 0] = 40;
			menuItems[offset + 1] = 11;
			menuItems[offset + 3] = 1;
			menuItems[offset + 2] = 54;
			offset += 4;
		}

		if (isStore) 
		{
			menuItems[offset + 0] = 43;
			menuItems[offset + 1] = 41;
			menuItems[offset + 3] = 1;
			menuItems[offset + 2] = 51;
			offset += 4;
		}

		if (needsRepair) 
		{
			// Bit 5 of column 13 is the flag commands 23 and 24 set and clear, so this entry runs
			// the command that clears it, and the other branch the one that sets it.
			if ((row[13] >> 5 & 1) == 1) 
			{
				if (data[0] == 3) 
				{
					menuItems[offset + 0] = 37;
				}
				else 
				{
					menuItems[offset + 0] = 42;
				}
				menuItems[offset + 1] = 40;
				menuItems[offset + 3] = 1;
				menuItems[offset + 2] = 24;
				offset += 4;
			}
			else
			{
				if (data[0] == 3) 
				{
					menuItems[offset + 0] = 36;
				}
				else 
				{
					menuItems[offset + 0] = 41;
				}
				menuItems[offset + 1] = 32;
				menuItems[offset + 3] = 1;
				menuItems[offset + 2] = 23;
				offset += 4;
			}
		}
		
		if (canModify) 
		{
			menuItems[offset + 0] = 39;
			menuItems[offset + 1] = 35;
			menuItems[offset + 3] = 1;
			menuItems[offset + 2] = 49;
			offset += 4;
		}
		
		if (hasBow) 
		{
			menuItems[offset + 0] = bowTarget;
			menuItems[offset + 1] = 23;
			menuItems[offset + 3] = 1;
			menuItems[offset + 2] = 53;
			offset += 4;
		}
		
		if (canMove)
		{
			if (data[0] == 3) 
			{
				menuItems[offset + 0] = 35;
			}
			else 
			{
				menuItems[offset + 0] = 34;
			}
			menuItems[offset + 1] = 33;
			menuItems[offset + 3] = 1;
			menuItems[offset + 2] = 13;
			offset += 4;
		}
		
		screenItems[screen] = items;
	}
	
	/**
	 * Builds two grid entries for the next two variants of the building under the cursor, using
	 * names and costs from type rows +1 and +2. An entry whose name matches the current one shows
	 * text 94 or 95 instead. The first entry is available only at variant 0; at a higher variant
	 * the selection starts on the second entry, which then keeps the +1 name and cost.
	 */
	public static void buildUpgradeMenu(int screen)
	{
		int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
		int typeIndex = GameView.buildings[ref][5];
		
		if(menuItems == null || menuItems.length != 8)
		{
			menuItems = null;
			menuItems = new int[8];
		}
		selectedIndex = 0;

		short next = (short) GameView.buildingTypes[GameView.buildings[ref][5]+1][2];
		short curr = (short) GameView.buildingTypes[GameView.buildings[ref][5]][2];
		short currScore = (short) ((GameView.buildingTypes[GameView.buildings[ref][5]+1][9] & 0xFFFF0000) >> 16);

		boolean idFirst = true;
		int offset = 0;
		
		if (GameView.buildingTypes[GameView.buildings[ref][5]][1] >= 1)
		{
			idFirst = false;
			selectedIndex++;
		}

		if (next != curr)
		{
			menuItems[0] = next;
		}
		else
		{
			menuItems[0] = 94;
		}
		
		menuItems[1] = currScore;
		menuItems[3] = idFirst ? 1 : 0;
		menuItems[2] = 1;
		
		offset += 4;
		
		if (idFirst)
		{
			next = (short) GameView.buildingTypes[GameView.buildings[ref][5] + 2][2];
			currScore = (short) ((GameView.buildingTypes[GameView.buildings[ref][5] + 2][9] & 0xFFFF0000) >> 16);
		}

		boolean idSecond = false;

		// The second entry is available at variant 1, or at variant 0 when bit typeIndex + 2 of
		// unlockFlags is set.
		if (GameView.buildingTypes[typeIndex][1] == 1 || (GameView.buildingTypes[typeIndex][1] == 0 && (GameView.unlockFlags >> typeIndex + 2 & 1L) == 1L))
		{
			idSecond = true;
		}
		
		if (next != curr)
		{
			menuItems[4] = next;
		}
		else
		{
			menuItems[4] = 95;
		}
		
		menuItems[5] = currScore;
		menuItems[7] = idSecond ? 1 : 0;
		menuItems[6] = 2;
	}
	
	/**
	 * Builds one entry per group of three rows in upgrades, e.g. nine rows give three entries and
	 * 12 ints. An entry is available when the group's maximum level is above its current level and
	 * the selected building's variant is at least that level. While an upgrade runs, only the
	 * entry being upgraded gets state 2 and text 44; the others are greyed. With none available,
	 * message 65539 (section 1, string 3) is shown.
	 */
	public static void buildTeamMenu()
	{
		int size = GameView.upgrades.length / 3 * 4;
		if(menuItems == null || menuItems.length != size)
		{
			menuItems = null;
			menuItems = new int[size];
		}
		selectedIndex = 0;
		
		int offset = 0;
		boolean idGreyed = false;
		int available = 0;
		
		for (int j = 0; j < GameView.upgrades.length; j += 3)
		{
			int group = GameView.upgrades[j][0];
			int maxLevel = (int) (GameView.teamMaxLevels >> group & 3L);
			int level = (int) (GameView.teamLevels >> group & 3L);

			int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
			int data = -1;
			int id = 0;
			
			if (ref >= 0)
			{
				data = GameView.buildingTypes[GameView.buildings[ref][5]][1];
			}
			if (maxLevel > level && data >= level)
			{
				id = 1;
				available++;
			}
			
			if (GameView.upgradeTimer >= 0)
			{
				if (GameView.upgradeIndex == j + level)
					id = 2;
				else
					id = 0;
			}

			// Greyed entries before the first active one move the starting selection past them.
			if (id == 0)
			{
				if (!idGreyed)
				{
					selectedIndex++;
				}
			}
			else
			{
				idGreyed = true;
			}
			
			if (id == 2)
			{
				menuItems[offset + 0] = 44;
			}
			else
			{
				menuItems[offset + 0] = GameView.upgrades[j][2];
			}
			
			menuItems[offset + 1] = (short) ((GameView.upgrades[j][3] & 0xFFFF0000) >> 16);
			menuItems[offset + 3] = id;
			menuItems[offset + 2] = level;
			
			offset += 4;
		}

		if (available == 0)
			WorldRenderer.showMessageId(65539, 6, 33);
	}
	
	/**
	 * Builds one entry per shop item; an item is available when its price (column 6) is at most
	 * the gold held, and -1 in [2] keeps drawGrid from adding a variant marker.
	 */
	public static void buildShopMenu()
	{
		int count = GameView.getItemCount();
		int size = 4 * count;
		
		if(menuItems == null || menuItems.length != size)
		{
			menuItems = null;
			menuItems = new int[size];
		}
		selectedIndex = 0;

		boolean idGreyed = false;
		int offset = 0;
		
		for (int j = 0; j < count; j++) 
		{
			int id = 0;
			
			if (GameView.powers[j][6] <= GameView.gold)
			{
				id = 1;
			}
			
			if (id >= 1)
				idGreyed = true;
			else if (id == 0 && !idGreyed)
				selectedIndex++;
			
			menuItems[offset + 0] = GameView.powers[j][1];
			menuItems[offset + 1] = GameView.powers[j][2];
			menuItems[offset + 3] = id;
			menuItems[offset + 2] = -1;
			
			offset += 4;
		}
	}
	
	/**
	 * Builds the reward grid only when items exist and some placed building of kind 14 has column
	 * 6 at or below 0. Kind 2 items with a positive column 8 get state 4 and are greyed by
	 * drawGrid while gold is short; the others get state 1. [2] keeps the item index. Otherwise
	 * the menu closes and message 65550 (section 1, string 14) is shown.
	 */
	public static void buildRewardMenu()
	{
		int start = GameView.getItemCount();
		int end = start * 4;
		boolean hasReward = false;
		
		for (int i = 0; i < GameView.BUILDING_SLOTS; i++)
		{
			if (GameView.buildings[i][5] >= 0 && GameView.buildingTypes[GameView.buildings[i][5]][0] == 14 && GameView.buildings[i][6] <= 0)
			{
				hasReward = true;
			}
		}
		
		if (end != 0 && hasReward)
		{
			if(menuItems == null || menuItems.length != end)
			{
				menuItems = null;
				menuItems = new int[end];
			}
			selectedIndex = 0;

			boolean idGreyed = false;
			int offset = 0;
			
			for (int j = 0; j < start; j++) 
			{
				if (GameView.powers[j][0] == 2 && GameView.powers[j][8] > 0)
				{
					menuItems[offset + 3] = 4;
					if (!idGreyed)
						selectedIndex++;
				}
				else
				{
					menuItems[offset + 3] = 1;
					idGreyed = true;
				}
				
				menuItems[offset + 0] = GameView.powers[j][1];
				menuItems[offset + 1] = GameView.powers[j][2];
				menuItems[offset + 2] = j;
				
				offset += 4;
			}
			
			playNext(8);
			return;
		}

		menuItems = null;
		handleCommand(11);
		inMenu = false;
		GameView.releaseKeys();
		GameView.clearInput();
		WorldRenderer.showCategoryMessage(65550);
	}
	
	/**
	 * Sets every int of a screen's items to -1, which drawScreen skips as a negative type.
	 */
	public static void clearMenu(int screen)
	{
		int[] items = screenItems[screen];
		
		int length = items.length;
		
		for (int i = 0 ; i < length ; i++)
		{
			items[i] = -1;
		}
		
		screenItems[screen] = items;
	}
	
	/**
	 * Computes the screen's content height by running the draw helpers with a null Graphics, which
	 * only measures. This also sets itemCount, and the selected item's helper may adjust scrollY
	 * through advanceScroll. Headers are run but add nothing to the height. Text items must be
	 * visited in the same order as loadScreen filled itemLines.
	 */
	static int measureMenu(int menuScreen)
	{
		int menuHeight = 0;
		int[] tempMenu = screenItems[menuScreen];
		
		itemCount = countItems(menuScreen);
		
		int textNumber = 0;
		int rowNumber = 0;
		int offsetY = scrollY;
		
		for( int j = 0; j < itemCount ; j++)
		{
			String itemStr = null;
			
			if (itemText != null && itemText[j] != null)
				itemStr = itemText[j];
			
			int itemLength;
			switch(tempMenu[(j << 2)+2])
			{
				case 1:
				case 2:
				case 3:
				case 106:
					break;
					
				case 50:
					drawHeader(null, itemStr, -1, 0);
					break;

				case 52:
					itemLength = WorldRenderer.drawInfoPanel(null, 1);
					menuHeight += itemLength;
					offsetY += itemLength;
					break;

				case 68:
					itemLength = drawLines(null, itemLines[textNumber++], 0);
					menuHeight += itemLength;
					offsetY += itemLength;
					break;

				case 102:
					itemLength = drawRow(null, itemStr, offsetY, (j == selectedItem), rowNumber);
					menuHeight += itemLength;
					rowNumber++;
					offsetY += itemLength;
					break;

				case 103:
				case 104:
					itemLength = drawLinesFont(null, itemLines[textNumber++], 0, -1);
					menuHeight += itemLength;
					offsetY += itemLength;
					break;

				case 105:
					itemLength = drawIcon(null, tempMenu[(j << 2)+1], 0, 0);
					menuHeight += itemLength;
					offsetY += itemLength;
					break;
					
				default:
					itemLength = drawItem(null, itemStr, offsetY, (j == selectedItem), 0, j);
					menuHeight += itemLength;
					offsetY += itemLength;
					break;
			}
		}
		
		return menuHeight;
	}
	
	/**
	 * Sets the list rectangle from the screen size and sprite sizes, then builds the dynamic items
	 * of screens 46 and 48 to 54. By default the list starts below the header band; screens 0 and
	 * 46 move it up by one header height, the grid screens 48 to 54 use the sprite 85 layout, and
	 * scrollable screens and screen 2 use the frame insets. Example: a 240 pixel wide screen gives
	 * listX 24.
	 */
	public static void layoutMenu(int screen)
	{
		listX = GameView.screenWidth / 10;
		listY = GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8);
		if (GameView.screenWidth - 2 * (GameView.screenWidth / 10) > 0)
			listWidth = GameView.screenWidth - 2 * (GameView.screenWidth / 10) - GameView.spriteInfo[78][3] / 2;
		else
			listWidth = GameView.screenWidth - 2 * (GameView.screenWidth / 10);
		listHeight = GameView.screenHeight - (GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8)) - GameView.spriteInfo[80][4];

		switch(screen)
		{
			case 0:
			case 46:
			{
				int header = drawHeader(null, null, -1, 0);
				listY = GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8) - header;
				listHeight = GameView.screenHeight - (GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8)) - GameView.spriteInfo[80][4] + header;
				break;
			}
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
				listX = GameView.screenWidth / 10;
				listY = GameView.spriteInfo[85][4] * 2;
				listWidth = GameView.screenWidth - 2 * (GameView.screenWidth / 10);
				listHeight = GameView.screenHeight - GameView.spriteInfo[85][4] * 2 - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4];
				break;
			default:
				break;
		}
		
		if( isScrollable( screen ) || screen == 2 )
		{
			listX = GameView.spriteInfo[81][3] + 2;
			listY = GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8) + GameView.spriteInfo[81][4];
			listWidth = GameView.screenWidth - GameView.spriteInfo[81][3] + 2 - 10;
			listHeight = GameView.screenHeight - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4];
		}
		
		scrollY = listY;
		// pushScreen sets currentScreen before loading, so this already refers to the screen being
		// laid out.
		selectedItem = firstSelectable( currentScreen );
		WorldRenderer.messageCategory = -1;

		switch(screen)
		{
			case 46:
				buildMenuItems(screen);
				GameView.suspended = true;
				break;
			case 48:
				buildTeamMenu();
				break;
			case 49:
				buildItemActionMenu(screen);
				break;
			case 50:
				GameView.selectedBuilding = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
				buildUpgradeMenu(screen);
				break;
			case 51:
				buildShopMenu();
				break;
			case 52:
				GameView.selectedBuilding = -1;
				buildRewardMenu();
				break;
			case 53:
				buildMainMenu();
				break;
			case 54:
				buildLevelMenu();
				break;
			default:
				break;
		}

		resetCursor();
		
		// The text areas used by drawItem (0 and 1) and drawRow (1 and 6) all get the list
		// rectangle.
		GameView.setScroll(2, -2, 0);
		GameView.setScroll(5, -2, 0);
		GameView.setWidgetBounds(0, listX, listY, listWidth, listHeight);
		GameView.setWidgetBounds(1, listX, listY, listWidth, listHeight);
		GameView.setWidgetBounds(6, listX, listY, listWidth, listHeight);
		GameView.setScroll(15, -2, 0);
		GameView.setScroll(16, -2, 0);
	}
	
	/**
	 * Resets the scroll state of text areas 0, 6 and 1, which drawItem and drawRow reuse for every
	 * row.
	 */
	public static void resetCursor() 
	{
		GameView.setScroll(0, 0, 0);
		GameView.setScroll(6, 0, 0);
		GameView.setScroll(1, -2, 0);
	}
	
	/**
	 * Builds generated screen text for type 104 items and wraps it to textLength. Type 1 is the
	 * about text, built from two characters of a fixed string, localized strings and the
	 * MIDlet-Version property. Type 5 shows campaign and free play results with rank names from
	 * string 194 + rank. Type 6 is a fixed list of string pairs. Type 7 names a unit's best and
	 * worst stat. Other types return null.
	 */
	public static String[] buildScreenText(int type, Font tempFont, int textLength, int index, int textId)
	{
		String[] temporaryString = null;

		switch(type)
		{
			case 1:
			{
				char[] tempChar = new String("08-03-2011").toCharArray();
				
				temporaryString = wrapText("(c) 20" + tempChar[8] + tempChar[9] + ",\n" + getString(223) + "\n" +
					getString(0) + "\nv." + midlet.getAppProperty("MIDlet-Version"), tempFont, textLength, 0);
				break;
			}
				
			case 5:
			{
				// Free play time is split into minutes and seconds, e.g. 125000 ms gives n 2 and s
				// 5, shown as "2:05".
				int n = (int)(GameView.freeplayTime / 1000L / 60L);
				int s = (int)(GameView.freeplayTime / 1000L % 60L);
				String str = getString(132) + "\n";

				if (GameView.campaignScore > 0)
				{
					str += getString(146) + " " + GameView.campaignScore + "\n" + getString(193) + " " + getString(194 + GameView.campaignRank) + "\n\n";
				}
				else
				{
					str += getString(139) + "\n\n";
				}

				str += getString(133) + "\n ";

				if (GameView.freeplayScore > 0)
				{
					str += getString(146) + " " + GameView.freeplayScore + "\n" + getString(193) + " " + getString(194 + GameView.freeplayRank) + "\n";

					if (n > 0)
					{
						str += getString(159) + " " + n + ":";
						if(s < 10)
							str += "0";
						str += s + " " + getString(131080) + "\n";
					}
					else
					{
						str += getString(159) + " " + s + " " + getString(131090);
					}
				}
				else
				{
					str += getString(139);
				}

				temporaryString = wrapText(str, tempFont, textLength, 0);
				break;
			}

			case 6:
				temporaryString = wrapText(getString(113) + ", " + getString(120) + ": " + getString(214) + "\n\n" +
					getString(114) + ", " + getString(122) + ": " + getString(215) + "\n\n" +
					getString(115) + ", " + getString(118) + ": " + getString(216) + "\n\n" +
					getString(112) + ", " + getString(124) + ": " + getString(211) + "\n\n" +
					getString(117) + ": " + getString(217) + "\n\n" +
					getString(119) + ": " + getString(218) + "\n\n" +
					getString(123) + ": " + getString(212) + "\n\n" +
					getString(125) + ": " + getString(213) + "\n\n" +
					getString(126) + ": " + getString(40) + "\n\n" +
					getString(127) + ": " + getString(100) + "\n\n" +
					getString(128) + ", " + getString(111) + ", " + getString(121) + ": " + getString(210) + "\n\n" +
					getString(129) + ": " + getString(105) + ", " + getString(97) + ", " + getString(99) + "\n\n" +
					getString(116) + ": " + getString(165), tempFont, textLength, 0);
				break;
				
			case 7:
			{
				// name the strongest and the weakest of the three stats
				int best = 0;
				int worst = 0;
				int health = GameView.unitTypes[index][5];
				int speed = GameView.unitTypes[index][6];
				int attack = GameView.unitTypes[index][7];

				// Later checks win ties for best, so attack beats speed, which beats health; worst
				// is set only for a strictly lowest stat. Example: health 3, speed 5, attack 5
				// gives best 78 and worst 79.
				if (health >= speed && health >= attack)
					best = 79;
				if (speed >= health && speed >= attack)
					best = 80;
				if (attack >= health && attack >= speed)
					best = 78;

				if (health < speed && health < attack)
					worst = 79;
				if (speed < health && speed < attack)
					worst = 80;
				if (attack < health && attack < speed)
					worst = 78;
				
				temporaryString = wrapText(getString(textId) + "\n " + getString(81) + " " + getString(best) + "\n" + getString(82) + " " + getString(worst), tempFont, textLength, 0);
				break;
			}

			default:
				break;
		}

		return temporaryString;
	}
	
	/**
	 * Draws getString(0) in a box at (5, 5), 20 pixels high and 10 pixels wider than the text;
	 * anchor 20 is TOP | LEFT.
	 */
	public static void drawTitle(Graphics graphicsContext)
	{
		graphicsContext.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
		
		String title = getString(0);
		int gap = 5;
		
		int width = Font.getDefaultFont().stringWidth(title) + 10;
		
		graphicsContext.setColor(GameView.colors[0]);
		graphicsContext.fillRect(gap ,gap, width , 20);
		
		graphicsContext.setColor(GameView.colors[1]);
		graphicsContext.drawString(title,gap+5, gap , 20);
	}

	/**
	 * Draws a radio row and returns its height, the font height plus 4; with a null Graphics it
	 * only returns the height. A selected row gets a filled highlight and has its scroll
	 * corrected, and the check icon uses frame 1 when checkStates[id] is 1. id is the row's
	 * position among the radio rows, not its item index.
	 */
	public static int drawRow(Graphics graphicsContext, String rowStr, int y, boolean selected, int id)
	{
		Font currentFont = GameView.fonts[2];
		int totalHeight = currentFont.getHeight();
		
		totalHeight += 2;
		
		int rh = totalHeight + 2;
		int iconX = listX + 1;
		int cursorSize = GameView.spriteInfo[84][3];
		int iconY = (rh - GameView.spriteInfo[84][4] >> 1) + y;
		int textStart = cursorSize + 4;
		
		if(graphicsContext != null && rowStr != null)
		{
			graphicsContext.setClip(listX ,listY, listWidth, listHeight );
			if (selected)
			{
				graphicsContext.setColor(GameView.colors[1]);
				graphicsContext.fillRect(listX , y , listWidth, totalHeight + 2);
				graphicsContext.setColor(GameView.colors[12]);
				GameView.setTextArea(1, listX + textStart - 1, y - 1 + 2, listWidth - textStart, totalHeight << 1, 401);
				GameView.drawText(rowStr, 1, currentFont, graphicsContext);
				
				advanceScroll(y , rh , selectedItem);
			}
			else
			{
				graphicsContext.setClip(listX , listY , listWidth, listHeight );
				if(y >= listY && y + totalHeight <= listY + listHeight)
				{
					graphicsContext.setColor(GameView.colors[1]);
					GameView.setTextArea(6, listX + textStart, y + 2, listWidth - textStart, totalHeight, 273);
					GameView.drawText(rowStr, 6, currentFont, graphicsContext);
				}
			}
			
			graphicsContext.setClip(listX , listY , listWidth, listHeight );

			if(y >= listY && y + totalHeight <= listY + listHeight)
			{
				if (checkStates[ id ] == 1 )
				{
					GameView.drawSprite(graphicsContext, 84, 1, iconX, iconY);
				}
				else
				{
					GameView.drawSprite(graphicsContext, 84, 0, iconX, iconY);
				}
			}
		}
		
		return rh;
	}

	/**
	 * Draws a menu item whose height is the height of sprite 78, with text centered vertically.
	 * Example: height 30 and font height 16 give an offset of (30 - 2 - 16) / 2 = 6. A selected
	 * item draws the left cap, repeated middle pieces and the right cap. On screen 54 the item is
	 * placed at twice its height whatever y is given, and unselected items are not drawn there.
	 */
	public static int drawItem(Graphics graphicsContext, String menuStr, int y, boolean selected, int textAlignment, int id)
	{
		Font currentFont = GameView.fonts[2];
		int totalHeight = currentFont.getHeight();

		int borderSize = GameView.spriteInfo[78][4];
		int rh = borderSize;
		int offset = (borderSize - 2 - totalHeight) / 2;

		if(graphicsContext != null)
		{
			if (currentScreen == 54)
			{
				y = rh * 2;
			}
			if(selected)
			{
				graphicsContext.setClip(0 ,0, GameView.screenWidth , GameView.screenHeight);
				GameView.drawSprite(graphicsContext, 78, 0, listX, y);

				for(int segmentX = listX + GameView.spriteInfo[78][3]; segmentX < listX + listWidth; segmentX += GameView.spriteInfo[78][3])
				{
					GameView.drawSprite(graphicsContext, 78, 1, segmentX, y);
				}
				GameView.drawSprite(graphicsContext, 78, 1, listX + listWidth, y);
				GameView.drawSprite(graphicsContext, 78, 2, listX + listWidth + GameView.spriteInfo[78][3], y);
				
				graphicsContext.setColor(GameView.colors[32]);
				GameView.setTextArea(1, listX + 1, y + offset, listWidth - 2, borderSize - 2, textAlignment);
				// id << 2 points at the item's four ints, and + 3 reads its extra column.
				int image = screenItems[currentScreen][(id << 2)+3];
				
				// an extra value of 0xFFnn puts image nn in front of the text
				if (image > 0 && (image >> 8 & 0xFF) == 255) 
				{
					GameView.setTextArea(1, listX + 1 + 18, y + offset, listWidth - 2 - 18, borderSize - 2, textAlignment);
					GameView.drawText(menuStr, 1, currentFont, graphicsContext);

					Image img = ImageLoader.getImage(image & 0xFF);
					
					graphicsContext.setClip(0 ,0, GameView.screenWidth , GameView.screenHeight);
					graphicsContext.drawImage(img, listX + 1, y + borderSize / 2, Graphics.VCENTER | Graphics.LEFT);
				}
				else 
				{
					GameView.setTextArea(1, listX + 1, y + offset, listWidth - 2, borderSize - 2, textAlignment);
					GameView.drawText(menuStr, 1, currentFont, graphicsContext);
				}
			}
			else if (currentScreen != 54 && y > -rh && y <= GameView.screenHeight) 
			{
				int image = screenItems[currentScreen][(id << 2) + 3];
				
				if (image > 0 && (image >> 8 & 0xFF) == 255)
				{
					graphicsContext.setColor(GameView.colors[32]);
					GameView.setTextArea(0, listX + 1 + 18, y + offset, listWidth - 2 - 18, borderSize - 2, textAlignment);
					GameView.drawText(menuStr, 0, currentFont, graphicsContext);
					
					Image img = ImageLoader.getImage(image & 0xFF);
					
					graphicsContext.setClip(0 ,0, GameView.screenWidth , GameView.screenHeight);
					graphicsContext.drawImage(img, listX + 1, y + borderSize / 2, Graphics.VCENTER | Graphics.LEFT);
				}
				else 
				{
					graphicsContext.setColor(GameView.colors[32]);
					GameView.setTextArea(0, listX + 1, y + offset, listWidth - 2, borderSize - 2, textAlignment);
					GameView.drawText(menuStr, 0, currentFont, graphicsContext);
				}
			}
		}
		
		if(selected)
		{
			advanceScroll(y, rh, selectedItem);
		}
		
		return rh;
	}

	/**
	 * Moves scrollY so that the row from dy to dy + dh lies inside the list, and snaps back to the
	 * top when the first selectable item is selected. Example: listY 50, listHeight 200 and a row
	 * at 240 with height 20 ends at 260, past 250, so scrollY drops by 10.
	 */
	public static void advanceScroll(int dy, int dh, int item)
	{
		if(dy + dh > listY + listHeight)
		{
			scrollY -= dy + dh - (listY + listHeight);
		}
		else if( dy < listY )
		{
			scrollY += listY - dy;
		}
		
		if(item == firstSelectable(currentScreen))
			scrollY = listY;
	}
	
	/**
	 * Draws sprite id centered in the list, using sprite columns 5 and 6 as its anchor offsets,
	 * and returns its height plus a 10 pixel gap even with a null Graphics. The hint offsets are
	 * set just for this draw and zeroed after it.
	 */
	public static int drawIcon(Graphics graphicsContext, int id, int y, int frame)
	{
		int assetHeight = GameView.spriteInfo[id][4];
		int assetWidth = GameView.spriteInfo[id][3];
		
		if (graphicsContext != null && y + listY > -assetHeight && y < listY + listHeight) 
		{
			// clip the icon against the top and the bottom of the list
			if (y < listY) 
			{
				hintOffsetX = listY - y - 10 + GameView.spriteInfo[62][4];
			}
			
			if (y + assetHeight + 10 > GameView.screenHeight - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4])
			{
				hintOffsetY = y + assetHeight + 10 - (GameView.screenHeight - 10 - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4]);
			}
			
			int x = listX - GameView.spriteInfo[id][5] + (listWidth - assetWidth >> 1);
			int dy = y + 10 - GameView.spriteInfo[id][6];
			
			if (hintOffsetX < assetHeight && y < GameView.screenHeight - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4])
			{
				GameView.drawSprite(graphicsContext, id, frame, x, dy);
			}
			
			hintOffsetX = 0;
			hintOffsetY = 0;
		}
		
		return assetHeight + 10;
	}
	
	/**
	 * Draws lines centered in font 1 after a 10 pixel gap, skipping lines that do not fit entirely
	 * inside the list, and returns the line count times the line height plus 10.
	 */
	public static int drawLines(Graphics graphicsContext, String[] lines, int y)
	{
		if (lines == null) {
			return 0;
		}
		
		Font currentFont = GameView.fonts[1];
		int totalHeight = currentFont.getHeight();
		int size = lines.length;
		int rh = totalHeight * size;
		
		if (graphicsContext != null) {
			
			graphicsContext.setClip(listX ,listY, listWidth, listHeight );
			
			int lineY = y + 10;
			
			graphicsContext.setFont(currentFont);
			graphicsContext.setColor(GameView.colors[1]);
			
			int x = listX + listWidth / 2;
			
			for(int i = 0; i < size ; i++)
			{
				if(lineY >= listY && lineY + totalHeight <= listY + listHeight && lines[i] != null)
				{
					graphicsContext.drawString(lines[i], x, lineY, Graphics.TOP | Graphics.HCENTER);
				}
				lineY += totalHeight;
			}
			
			graphicsContext.setClip(listX ,listY, listWidth, listHeight );
		}
		
		return rh + 10;
	}

	/**
	 * Draws lines in font 2, left-aligned at the frame inset or centered for type 2, and returns
	 * the line count times the line height plus 10. A line is drawn only when it fits between
	 * listY and the lower limit.
	 */
	public static int drawLinesFont(Graphics graphicsContext, String[] lines, int y, int type)
	{
		if (lines == null) {
			return 0;
		}
		
		Font currentFont = GameView.fonts[2];
		int lineHeight = currentFont.getHeight();
		int size = lines.length;
		
		if (graphicsContext != null) 
		{
			int lineY = y;
			WorldRenderer.messageCategory = -1;
			graphicsContext.setColor(GameView.colors[1]);
			graphicsContext.setFont(currentFont);
			
			int align = Graphics.TOP | Graphics.LEFT;
			int x = GameView.spriteInfo[81][3] + 2;
			
			if (type == 2) 
			{
				align = Graphics.TOP | Graphics.HCENTER;
				x = (GameView.screenWidth + x) / 2;
			}
			
			graphicsContext.setClip( 0 ,0, GameView.screenWidth , GameView.screenHeight );
			
			for(int i = 0; i < size ; i++)
			{
				int maxY;
				// Screens 9 to 27, 28 and 33 to 44 extend the lower limit to the screen bottom
				// less the frame and footer heights instead of the list bottom.
				if (currentScreen != 28 && (currentScreen < 9 || currentScreen > 27) && (currentScreen < 33 || currentScreen > 44)) {
					maxY = listY + listHeight;
				}
				else {
					maxY = listY + GameView.screenHeight - listY - GameView.spriteInfo[81][4] - GameView.spriteInfo[80][4];
				}

				if(lineY >= listY && lineY + lineHeight <= maxY && lines[i] != null)
				{
					graphicsContext.drawString(lines[i], x, lineY + GameView.spriteInfo[81][4] - 2, align);
				}
				lineY += lineHeight;
			}
		}
		return size * lineHeight + 10;
	}
	
	/**
	 * Draws a header band 8 pixels below y and returns the band height plus 4 even when nothing is
	 * drawn, e.g. font height 14 gives a band of 18 and a result of 22. An option of -1 or less
	 * uses text area 2.
	 */
	public static int drawHeader(Graphics graphicsContext, String menuStr, int option, int y )
	{
		if(option <= -1)
		{
			option = 2;
		}
		
		Font myFont = GameView.fonts[1];
		int barHeight = myFont.getHeight() + 4;
		int rh = barHeight + 4;
		
		if( graphicsContext != null && menuStr != null && menuStr.length() > 0 )
		{
			int width = GameView.screenWidth;
			graphicsContext.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

			y += 8;
			
			graphicsContext.setColor(GameView.colors[34]);
			graphicsContext.fillRect(0, y , width, barHeight);
			
			graphicsContext.setColor(GameView.colors[36]);
			graphicsContext.drawLine(0, y + 1 , width, y + 1);
			graphicsContext.drawLine(0, y + barHeight - 2 , width, y + barHeight - 2);

			graphicsContext.setColor(GameView.colors[35]);
			graphicsContext.drawLine(0, y , width, y);
			graphicsContext.drawLine(0, y + barHeight - 1 , width, y + barHeight - 1);
			
			graphicsContext.setColor(GameView.colors[32]);
			graphicsContext.setFont(myFont);
			
			GameView.setTextArea(option, 0, y + 1, width, rh, 532);
			GameView.drawText(menuStr, option, myFont, graphicsContext);
		}
		
		return rh;
	}

	/**
	 * Draws the footer and returns the height of font 2.
	 */
	public static int drawFooter(Graphics graphicsContext)
	{
		int rh = GameView.fonts[2].getHeight();
		graphicsContext.setClip(0 ,0, GameView.screenWidth , GameView.screenHeight );
		
		if(graphicsContext != null)
		{
			drawScrollBar(graphicsContext);
		}
		
		return rh;
	}
	
	/**
	 * Draws the footer bar with soft keys, scroll arrows and the scroll thumb, and returns the bar
	 * height. Scrollable screens show arrows when their measured content is taller than the list;
	 * other screens show them when fewer rows fit than the index of the last selectable item.
	 */
	public static int drawScrollBar(Graphics graphicsContext)
	{
		Font currentFont = GameView.fonts[2];
		int bgHeight = GameView.spriteInfo[80][4];
		boolean moreBelow = false;
		boolean moreAbove = false;
		int totalHeight = 0;
		
		if(isScrollable(currentScreen))
		{
			totalHeight = measureMenu(currentScreen);
			if(totalHeight > listHeight)
			{
				int bottomHint = totalHeight - listY - listHeight;
				
				if(-scrollY < bottomHint)
					moreBelow = true;
				if(scrollY < listY)
					moreAbove = true;
			}
		}
		else if(listHeight / GameView.fonts[2].getHeight() <= lastSelectable(currentScreen))
		{
			if(selectedItem > firstSelectable(currentScreen))
				moreAbove = true;
			if(selectedItem < lastSelectable(currentScreen))
				moreBelow = true;
		}
		
		int y = GameView.screenHeight - bgHeight;
		
		if( graphicsContext != null )
		{
			graphicsContext.setClip(0 ,0, GameView.screenWidth , GameView.screenHeight );
			graphicsContext.setFont(currentFont);
			
			graphicsContext.setColor(GameView.colors[30]);
			graphicsContext.fillRect(0, y, GameView.screenWidth, bgHeight);
			
			graphicsContext.setColor(GameView.colors[0]);
			
			int selectedOne = selectedItem;
			int[] tempItems = screenItems[currentScreen];
			boolean showLeft = false;
			if(selectedOne >= 0)
			{
				// The left key is offered unless the selection is a text block or icon; for a grid
				// it also needs at least one entry above state 0.
				int type = tempItems[ (selectedOne << 2) + 2 ];
				
				showLeft = type != 103 && type != 104 && type != 105;
				
				if(type == 106)
				{
					showLeft = false;
					if(menuItems != null && menuItems.length / 4 > 0)
					{
						for(int i = 0 ; i < menuItems.length ; i += 4 )
						{
							if(menuItems[ i + 3 ] > 0)
							{
								showLeft = true;
								break;
							}
						}
					}
					
					if(!showLeft)
						leftIcon = -1;
				}
			}
			
			// The right key goes back, so it is shown only when there is history to return to.
			boolean showRight = screenHistory.size() > 0;
			int iconLeft = 1;
			int iconRight = 0;
			
			// State 8 hides all keys and arrows, then shows a key again once the message is ready,
			// when its key is set to something other than 33 or a pending value is set.
			if(GameView.state == 8)
			{
				showLeft = false;
				showRight = false;
				moreAbove = false;
				moreBelow = false;
			}
			else
			{
				if(!inMenu)
				{
					showLeft = false;
					showRight = false;
				}
				
				if(leftIcon >= 0)
				{
					if(leftIcon == 9)
					{
						showLeft = false;
					}
					else
					{
						iconLeft = leftIcon;
						showLeft = true;
					}
				}
				if(rightIcon >= 0)
				{
					if(rightIcon == 9)
					{
						showRight = false;
					}
					else
					{
						iconRight = rightIcon;
						showRight = true;
					}
				}
			}
			
			if(GameView.state == 8 && System.currentTimeMillis() > WorldRenderer.messageReadyTime)
			{
				if(WorldRenderer.messageLeftKey >= 0 && WorldRenderer.messageLeftKey != 33 || pendingUp >= 0)
					showLeft = true;
				
				if(WorldRenderer.messageRightKey >= 0 && WorldRenderer.messageRightKey != 33 || pendingDown >= 0)
					showRight = true;
			}
			
			if (showLeft && graphicsContext != null)
			{
				GameView.drawSprite(graphicsContext, 80, iconLeft, 0, GameView.screenHeight);
			}

			if (showRight && graphicsContext != null)
			{
				if( WorldRenderer.messageRightKey >= 0 )
				{
					GameView.drawSprite(graphicsContext, 80, 2, GameView.screenWidth - GameView.spriteInfo[80][3], GameView.screenHeight);
				}
				else
				{
					GameView.drawSprite(graphicsContext, 80, iconRight, GameView.screenWidth - GameView.spriteInfo[80][3], GameView.screenHeight);
				}
			}

			// On the level screen both arrows appear when the level has more than one stage and
			// more than one is open.
			if (currentScreen == 54 && inMenu) 
			{
				if (menuItems == null || menuItems.length == 0) 
				{
					return 0;
				}

				int index = GameView.levelList[selectedIndex + 1];
				int ref = GameView.levelIndex[index];
				int status = GameView.getOpenStageCount(ref);
				
				if (GameView.getStageCount(ref) > 1 && status > 1)
				{
					moreAbove = true;
					moreBelow = true;
				}
			}

			if (moreAbove) 
				GameView.drawSprite(graphicsContext, 80, 7, GameView.screenWidth / 2 - GameView.spriteInfo[80][3] / 2 - 5, GameView.screenHeight);
					
			if (moreBelow) 
				GameView.drawSprite(graphicsContext, 80, 8, GameView.screenWidth / 2 - GameView.spriteInfo[80][3] / 2 + 5, GameView.screenHeight);
			
			if (isScrollable(currentScreen) && (moreBelow || moreAbove))
			{
				int top = listY + GameView.spriteInfo[81][4] - 4;
				int bottom = listY + listHeight - 4;
				
				int thumbOffset = 0;
				
				if(totalHeight - listHeight > 0)
				{
					// Fixed-point thumb position with 16 fraction bits. Example: scrolled 50 of a
					// 200 pixel overflow on a 100 pixel track gives (50 << 16) / 200 = 16384,
					// times 100, then >> 16 = 25 pixels below top.
					thumbOffset = ((listY - scrollY) << 16) / (totalHeight - listHeight) * (bottom - top);
				}
				
				int yPos = (thumbOffset >> 16) + top;
				
				if( yPos < top )
					yPos = top;
				
				if( yPos > bottom )
					yPos = bottom;
				
				GameView.drawSprite(graphicsContext, 83, 0, GameView.spriteInfo[81][3] - GameView.spriteInfo[83][3], yPos);
			}
		}
		
		return bgHeight;
	}
	
	/**
	 * Draws the grid of menuItems along the bottom of the screen: as many cells as fit at width +
	 * 2 each, capped at the entry count. When not all fit, the visible run is centered on the
	 * selection and wraps around. It also draws the help text, the stage list on screen 54 and the
	 * state overlays. Returns 0, so drawScreen's running height is not moved.
	 */
	public static int drawGrid(Graphics graphicsContext, int y)
	{
		if(menuItems == null || menuItems.length == 0)
			return 0;
		
		int width = GameView.spriteInfo[62][3];
		int height = GameView.spriteInfo[62][4];
		
		int itemNumber = menuItems.length / 4;
		
		int number = GameView.screenWidth / (width + 2);
		
		boolean idSlide = false;
		
		if (number <= 0)
			number = 1;
		
		if (number > itemNumber)
			number = itemNumber;
		else
			idSlide = true;
		
		if (number <= 0) 
			number = 1;
		
		int offsetX = GameView.screenWidth - (number * (width + 2) - 2) >> 1;
		int offsetY = GameView.screenHeight - GameView.spriteInfo[88][4] - GameView.spriteInfo[62][4] - height - 2;
		
		int cellX = offsetX;
		int first = 0;
		
		// when the items do not fit, keep the selected one in the middle
		if (idSlide) 
		{
			// Example: 5 entries with 3 visible gives first = selected - 1; with selection 0 that
			// is -1, wrapped to 4, showing entries 4, 0 and 1.
			if ((number >> 0 & 1) != 1) 
			{
				first = selectedIndex - (number - 1 >> 1);
			}
			else 
			{
				first = selectedIndex - (number >> 1);
			}
			if (first < 0)
				first += itemNumber;
		}
		
		if (menuItems != null) 
		{
			Font currentFont = GameView.fonts[2];
			
			graphicsContext.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
			graphicsContext.setColor(GameView.colors[0]);
			
			int textId = -1;
			
			if (selectedIndex * 4 + 0 < menuItems.length)
				textId = menuItems[selectedIndex * 4 + 0];
			
			if (currentScreen != 54 && textId >= 0) 
			{
				String help;
				
				if (idSlide) 
					help = "<-  " + getString(textId) + "  ->";
				else
					help = getString(textId);
				
				GameView.setTextArea(7, 0, offsetY - (currentFont.getHeight() + 4), GameView.screenWidth, currentFont.getHeight() * 2, 148);
				GameView.drawText(help, 7, currentFont, graphicsContext);
			}
			
			if(currentScreen == 54)
			{
				int category = GameView.levelList[selectedIndex + 1];
				int ref = GameView.levelIndex[category];
				int stageCount = GameView.getStageCount(ref);
				int k = 0;
				
				for (int s = 0; s < stageCount; s++)
				{
					if (GameView.isStageUnlocked(GameView.getStageId(ref, s)))
						k = s;
				}
				
				// Stage rows are stacked upward from the grid, one row per unlocked stage plus one
				// spare row height.
				int rowY = offsetY - (k + 2) * (currentFont.getHeight() + 2);
				
				for(int h = 0; h <= k; h++)
				{
					boolean selected = false;
					int align = 785;
					
					if (h == menuItems[selectedIndex * 4 + 2]) 
					{
						selected = true;
						align = 401;
					}

					int index = GameView.buildingTypes[ref + h][2];
					String menuStr = getString(index);
					
					if (h + 1 <= k && GameView.buildingTypes[ref + (h + 1)][2] == index)
						menuStr = menuStr + " " + getString(92) + ": " + (h + 1);
					
					rowY += drawItem(graphicsContext, menuStr, rowY, selected, align, 0);
				}
			}
			
			int index = first;
			
			for(int i = 0; i < number ; i++)
			{
				graphicsContext.setClip(cellX, offsetY, width, height);
				int iconFrame = menuItems[index * 4 + 1];
				
				if( iconFrame >= 0 )
				{
					GameView.drawSprite(graphicsContext, 62, iconFrame, cellX, offsetY);
				}
				else
				{
					graphicsContext.setColor(0xFF0000);
					graphicsContext.fillRect(cellX, offsetY, width, height);
				}
				
				if(currentScreen != 49)
				{
					int align = menuItems[index * 4 + 2];

					if (GameView.getVariantCount(menuItems[index * 4 + 0]) > 1 && align >= 0 && menuItems[index * 4 + 3] != 4 && currentScreen != 52)
					{
						GameView.drawSprite(graphicsContext, 72 + align, -1, cellX, offsetY);
					}
				}
				
				// State 0 gets the grey overlay, state 2 a progress bar and state 4 grey only
				// while the reward is unaffordable.
				if(menuItems[index * 4 + 3] == 0)
				{
					GameView.drawSprite(graphicsContext, 75, -1, cellX, offsetY);
				}
				else if (menuItems[index * 4 + 3] == 2)
				{
					int[] teamItems = GameView.upgrades[GameView.upgradeIndex];
					// Progress in percent from the remaining timer, e.g. 30 left of 120 gives 75
					// and a 18 pixel bar; reaching 100 flags the upgrade as finished so
					// refreshScreen reloads the team screen.
					int menuProgress = 100 - GameView.upgradeTimer * 100 / teamItems[8];
					
					if (menuProgress == 100) {
						GameView.upgradeFinished = true;
					}
					
					hintOffsetX = 24 * menuProgress / 100;
					GameView.drawSprite(graphicsContext, 75, -1, cellX, offsetY);
					hintOffsetX = 0;
					hintOffsetY = 0;
				}
				else if (menuItems[index * 4 + 3] == 4) 
				{
					int item = menuItems[index * 4 + 2];
					
					if (GameView.gold < GameView.powers[item][6])
						GameView.drawSprite(graphicsContext, 75, -1, cellX, offsetY);
				}
				
				if(index == selectedIndex) 
				{
					GameView.drawSprite(graphicsContext, 71, -1, cellX, offsetY);
				}
				
				if(++index >= itemNumber)
					index = 0;
				
				cellX += width + 2;
			}
		}
		
		return 0;
	}
		
	/**
	 * Moves the grid selection to the previous available (state 1) entry, wrapping around; nothing
	 * moves unless at least two entries are available, which also keeps the loop from running
	 * forever.
	 */
	public static void moveDown()
	{
		if(menuItems != null)
		{
			int size = menuItems.length / 4;
			int count = 0;
			for(int i = 0 ; i < size ; i++)
			{
				if(menuItems[ i * 4 + 3 ] == 1)
					count++;
			}

			if(count <= 1) return;

			do
			{
				selectedIndex--;
				if (selectedIndex < 0) selectedIndex = size - 1;
			}
			while(menuItems[ selectedIndex * 4 + 3 ] != 1);
		}
	}

	/**
	 * Moves the grid selection to the next available entry, wrapping around, with the same rule of
	 * at least two available entries.
	 */
	public static void moveForward()
	{
		if(menuItems != null)
		{
			int size = menuItems.length / 4;
			int count = 0;
			for(int i = 0 ; i < size ; i++)
			{
				if(menuItems[ i * 4 + 3 ] == 1)
					count++;
			}
			
			if(count <= 1) return;
			
			do
			{
				selectedIndex++;
				if(selectedIndex >= size)
					selectedIndex = 0;
			}
			while(menuItems[ selectedIndex * 4 + 3 ] != 1);
		}
	}
	
	/**
	 * Runs a command id coming from a menu item, a grid entry or a message. Many commands end the
	 * menu by clearing inMenu and releasing keys and input so that the game does not see the same
	 * key press. Unknown ids do nothing.
	 */
	static void handleCommand(int command)
	{
		switch(command)
		{
			// Starts a game: base funds of 2750 plus column 14 of type 0, a one-time world setup,
			// then either a new map or the loaded save plus its saved funds, and state 10.
			case 1:
				GameView.playTime = 0L;
				GameView.inGame = true;
				GameView.resetGame();
				GameView.funds = 2750 + GameView.buildingTypes[0][14];
				
				if (GameView.hasGame) 
				{
					gameView.resume();
				}
				
				GameView.releaseKeys();
				GameView.clearInput();
				
				if (!GameView.worldInitialized)
				{
					WorldRenderer.initPanels();
					GameView.initWorld();
					GameView.worldInitialized = true;
				}
				
				GameView.resetLevel();
				
				if( !GameView.loadSaved )
				{
					GameView.createMap();
					GameView.placeObjects();
					GameView.resetStats();
				}
				
				if (GameView.loadSaved) 
				{
					GameView.loadGame();
					GameView.loadSaved = false;
					GameView.funds += GameView.savedFunds;
					GameView.updateFunds();
				}
				
				GameView.recalcStats();
				WorldRenderer.tutorialStep = 0;
				GameView.centerView();
				GameView.frameCounter = 0;
				GameView.setState(10);
				
				screenHistory.removeAllElements();
				
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				break;

			case 2:
				midlet.destroyApp(false);
				break;

			case 3:
				GameView.suspended = false;
				screenHistory.removeAllElements();
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				gameView.resume();
				break;

			// Returns to the title: music track 1, state 4, history cleared and screen 0 opened.
			case 4:
				stopAll();
				playNext(1);
				WorldRenderer.messageCategory = -1;
				GameView.inGame = false;
				GameView.suspended = false;
				GameView.setState(4);
				screenHistory.removeAllElements();
				pushScreen(0);
				GameView.titleBackdrop = false;
				break;

			case 5:
				if(GameView.shopScreen != null)
				{
					inMenu = false;
					GameView.releaseKeys();
					GameView.clearInput();
					GameView.setState(20);
					GameView.shopScreen.show();
				}
				break;
			
			case 6:
				popScreen();
				break;
			
			// Saves the sound options, then fixes the music: the element 3 from the top of history
			// is the screen the options were opened from. From the title (0) it plays track 1;
			// otherwise it plays a random in-game track, 4 or 5 or else 2 or 3. This only happens
			// when track 0 is not playing.
			case 7:
				saveSettings();
				
				if( isSoundOn(-1) )
				{
					stopAll();
				}
				else if( getTrackStatus(0) != 0 )
				{
					if( isSoundOn(0) )
					{
						if (((Integer) screenHistory.elementAt(screenHistory.size() - 3)).intValue() == 0) 
						{
							playNext(1);
						}
						else if(GameView.alternateMusic)
						{
							playNext(randomRange(4, 5));
						}
						else
						{
							playNext(randomRange(2, 3));
						}
					}
					else 
					{
						stopAll();
					}
				}
				popScreen();
				break;
				
			// Drops the changes by reloading the stored settings.
			case 8:
				loadSettings();
				popScreen();
				break;

			// Answers the first sound question with yes: if all sound is off, flag 0 is turned on
			// and saved; track 0 is requested and the title state starts.
			case 9:
				if(isSoundOn(-1))
				{
					setSoundFlag(0, 1);
					saveSettings();
				}
				playNext(0);
				GameView.setState(4);
				inMenu = true;
				break;
			
			case 10:
				setSoundFlag(-1, 1);
				saveSettings();
				GameView.setState(4);
				inMenu = true;
				break;
				
			case 11:
				screenHistory.removeAllElements();
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				break;
				
			case 12:
			{
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				
				int ref = GameView.getObjectDefinition(GameView.cursorX, GameView.cursorY, false);
				int[] row = GameView.buildingTypes[ref];
				int index = row[1] + 1;
				
				if( GameView.canUpgrade(row[0], index) )
				{
					GameView.buildVariant = index;
				}
				break;
			}
			
			// Shows the sell price: progress is the current-to-maximum percentage from column 12,
			// and the price is half the value scaled by it. Example: value 400 at 50 of 100 gives
			// 400 * 50 / 100 = 200, then 200 * 50 / 100 = 100. Command 31 pays the same amount.
			case 13:
			{
				int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
				
				if (ref >= 0) 
				{
					int[] row = GameView.buildings[ref];
					int targetRef = row[5];
					int progress = (short) (row[12] & 0xFFFF) * 100 / (short) ((row[12] & 0xFFFF0000) >> 16);
					int price = GameView.getObjectValue(targetRef, 14, -1) * 50 / 100 * progress / 100;
					
					String text = getString(65538) + " " + price;
					WorldRenderer.messageCategory = 1;
					WorldRenderer.showMessageText(text, 31, 6);
				}
				break;
			}
			
			case 14:
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				GameView.setState(9);
				break;

			case 15:
			{
				// Each group has three rows in upgrades, so the row is group * 3 + current level,
				// e.g. entry 1 at level 2 gives row 5.
				int index = selectedIndex * 3 + menuItems[selectedIndex * 4 + 2];
				int cost = GameView.upgrades[index][9];
				
				if (GameView.upgradeTimer < 0)
				{
					if (GameView.changeFunds(-cost))
					{
						GameView.upgradeIndex = index;
						GameView.upgradeTimer = GameView.upgrades[index][8];
						inMenu = false;
						GameView.releaseKeys();
						GameView.clearInput();
						WorldRenderer.messageCategory = 1;
						WorldRenderer.pushMessage(getString(65555) + "\n - " + getString(GameView.upgrades[index][2]) + " (" +
							getString(92) + ": " + (GameView.upgrades[index][1] + 1) + ")");
						break;
					}
					GameView.pendingNotice = true;
					break;
				}
				
				// a running upgrade gets cancelled and refunded
				GameView.changeFunds(cost);
				GameView.upgradeIndex = -1;
				GameView.upgradeTimer = -1;
				buildTeamMenu();
				break;
			}

			case 16:
			{
				boolean any = false;
				if (menuItems != null && menuItems.length / 4 > 0)
				{
					for (int i = 0; i < menuItems.length; i += 4)
					{
						if (menuItems[i + 3] == 1)
						{
							any = true;
							break;
						}
					}
				}
				if (!any || selectedIndex * 4 >= menuItems.length)
					break;
				GameView.selectShopItem(menuItems[selectedIndex * 4 + 2]);
				handleCommand(11);
				break;
			}

			// Buys a reward in state 1 and records the selected building in the single pending
			// slot, or refunds it in state 3 and frees that slot. The loop yields the selected
			// index as the item row while it is within range.
			case 17:
			{
				int state = 0;
				if (selectedIndex >= 0 && selectedIndex * 4 < menuItems.length)
					state = menuItems[selectedIndex * 4 + 3];
				
				int item = -1;
				for (int i = 0; i < GameView.powers.length; i++)
				{
					item++;
					if (item == selectedIndex)
					{
						item = i;
						break;
					}
				}
				int cost = GameView.powers[item][6];
				
				if (state == 1)
				{
					if (GameView.changeFunds(-cost))
					{
						for (int i = 0; i < 1; i++)
						{
							if (GameView.pendingPlacements[i] == -1)
							{
								GameView.pendingPlacements[i] = GameView.selectedBuilding;
								break;
							}
						}
						inMenu = false;
						GameView.releaseKeys();
						GameView.clearInput();
						break;
					}
					GameView.pendingNotice = true;
					break;
				}
				if (state == 3)
				{
					GameView.changeFunds(cost);
					for (int i = 0; i < 1; i++)
					{
						if (GameView.pendingPlacements[i] == GameView.selectedBuilding)
							GameView.pendingPlacements[i] = -1;
					}
					buildShopMenu();
				}
				break;
			}

			case 23:
				GameView.buildings[GameView.selectedBuilding][13] |= 0x20;
				handleCommand(11);
				break;

			case 24:
				GameView.buildings[GameView.selectedBuilding][13] &= ~0x20;
				handleCommand(11);
				break;

			case 25:
			{
				int team = (int) (GameView.teamLevels >> 0 & 3L);
				if (GameView.changeFunds(-1000))
				{
					GameView.setTeam(0 + team - 1);
					handleCommand(11);
					break;
				}
				GameView.pendingNotice = true;
				break;
			}

			// Only checks that the level is affordable: the cost is taken and returned at once,
			// and placement starts in state 6.
			case 26:
			{
				int index = GameView.levelList[selectedIndex + 1];
				int cost = GameView.getObjectValue(GameView.levelIndex[index] + menuItems[selectedIndex * 4 + 2], 14, -1);
				if (GameView.changeFunds(-cost))
				{
					GameView.changeFunds(cost);
					inMenu = false;
					GameView.releaseKeys();
					GameView.clearInput();
					GameView.setState(6);
					break;
				}
				GameView.pendingNotice = true;
				break;
			}

			case 28:
				WorldRenderer.tutorialStep = 14;
				break;

			case 29:
				GameView.loadSaved = true;
				handleCommand(34);
				break;

			// With save slot 2 present, the current screen is saved as a history triple and screen
			// 55 opens; otherwise a survival game starts.
			case 30:
				if (GameView.hasSaveSlot(2))
				{
					screenHistory.push(new Integer(currentScreen));
					screenHistory.push(new Integer(selectedItem));
					screenHistory.push(new Integer(scrollY));
					pushScreen(55);
					break;
				}
				handleCommand(34);
				break;

			// Sells the building: the same price as command 13 is paid, a sound is requested for
			// types other than 3, 19, 17 and 20, and the object is removed.
			case 31:
			{
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				
				int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
				if (ref >= 0)
				{
					int[] row = GameView.buildings[ref];
					int targetRef = row[5];
					int progress = (short) (row[12] & 0xFFFF) * 100 / (short) ((row[12] & 0xFFFF0000) >> 16);
					GameView.changeFunds(GameView.getObjectValue(targetRef, 14, -1) * 50 / 100 * progress / 100);
				}
				
				int type = GameView.buildingTypes[GameView.buildings[ref][5]][0];
				if (type != 3 && type != 19 && type != 17 && type != 20)
				{
					playNext(12);
				}
				GameView.removeObjectAt(GameView.cursorX, GameView.cursorY);
				break;
			}

			// Ends the game and pushes a summary of the wave (shown 1-based), kills, score and
			// rank onto the message stack.
			case 32:
			{
				GameView.activeLevel = -1;
				screenHistory.removeAllElements();
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				GameView.setState(13);
				GameView.recalcStats();
				WorldRenderer.messageCategory = -1;
				
				int width = GameView.screenWidth - GameView.spriteInfo[81][3] + 2 - 10;
				WorldRenderer.messageStack.removeAllElements();
				
				String[] str = wrapText(getString(131) + " " + (GameView.wave + 1) + "\n" +
					getString(146) + " " + GameView.killCount + "\n" +
					getString(144) + " " + GameView.score + "\n" +
					getString(167) + " " + GameView.getRank() + "\n" +
					getString(193) + " " + getString(194 + GameView.getRank()), GameView.fonts[2], width, 0);
				WorldRenderer.messageStack.addElement(str);
				break;
			}

			case 34:
				GameView.survivalMode = true;
				handleCommand(1);
				break;

			case 35:
				GameView.survivalMode = false;
				handleCommand(1);
				break;

			case 36:
				GameView.setState(12);
				break;

			case 37:
				pushScreen(57);
				break;

			// Resets all statistics and saves them before showing screen 56.
			case 38:
				GameView.campaignScore = 0;
				GameView.freeplayScore = 0;
				GameView.freeplayTime = 0L;
				GameView.campaignRank = 0;
				GameView.freeplayRank = 0;
				GameView.saveStatistics();
				pushScreen(56);
				break;

			case 39:
				WorldRenderer.showMessageId(65540, 40, 33);
				break;

			case 40:
			{
				GameView.deleteSave();
				GameView.activeLevel = -1;
				screenHistory.removeAllElements();
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				GameView.setState(14);
				GameView.recalcStats();
				WorldRenderer.messageCategory = -1;
				
				int width = GameView.screenWidth - GameView.spriteInfo[81][3] + 2 - 10;
				WorldRenderer.messageStack.removeAllElements();
				
				String[] str = wrapText(getString(146) + " " + GameView.killCount + "\n" +
					getString(144) + " " + GameView.score + "\n" +
					getString(167) + " " + GameView.getRank() + "\n" +
					getString(193) + " " + getString(194 + GameView.getRank()), GameView.fonts[2], width, 0);
				WorldRenderer.messageStack.addElement(str);
				break;
			}

			// Pushes a result summary: in survival mode the wave and score, otherwise the play
			// time as minutes:seconds and the score, followed by rank and rank name.
			case 42:
			{
				WorldRenderer.messageCategory = -1;
				GameView.recalcStats();
				
				int width = GameView.screenWidth - GameView.spriteInfo[81][3] + 2 - 10;
				WorldRenderer.messageStack.removeAllElements();
				
				String str;
				if (GameView.survivalMode)
				{
					str = "" + getString(131) + " " + (GameView.wave + 1) + "\n" +
						getString(144) + " " + GameView.score + "\n";
				}
				else
				{
					int minutes = (int) (GameView.playTime / 1000L / 60L);
					int seconds = (int) (GameView.playTime / 1000L % 60L);
					String timeStr;
					if (minutes > 0)
					{
						timeStr = "" + getString(159) + " " + minutes + ":";
						if (seconds < 10)
							timeStr += "0";
						timeStr += seconds + " " + getString(131080) + "\n";
					}
					else
					{
						timeStr = "" + getString(159) + " " + seconds + " " + getString(131090) + "\n";
					}
					str = timeStr + getString(146) + " " + GameView.score + "\n";
				}
				
				String[] lines = wrapText(str + getString(167) + " " + GameView.getRank() + "\n" +
					getString(193) + " " + getString(194 + GameView.getRank()), GameView.fonts[2], width, 0);
				WorldRenderer.messageStack.addElement(lines);
				break;
			}

			// Continues a survival game, loading the save when record store 2 exists.
			case 43:
				if (recordStoreExists(2))
				{
					GameView.loadSaved = true;
				}
				GameView.suspended = false;
				handleCommand(34);
				break;

			case 44:
				GameView.survivalMode = true;
				GameView.deleteSave();
				handleCommand(1);
				break;

			case 47:
				GameView.titleBackdrop = true;
				screenHistory.removeAllElements();
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				GameView.setState(12);
				handleCommand(42);
				break;

			case 48:
				pushScreen(56);
				break;

			case 49:
			{
				int ref = GameView.getObjectIndex(GameView.cursorX, GameView.cursorY);
				GameView.relocation = GameView.buildings[ref];
				GameView.buildSelection = GameView.getLevelRange(GameView.relocation[5])[0];
				GameView.buildVariant = 0;
				GameView.setState(6);
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				break;
			}

			// Runs the command stored in [2] of the selected grid entry, provided some entry is
			// available.
			case 50:
			{
				boolean any = false;
				if (menuItems != null && menuItems.length / 4 > 0)
				{
					for (int i = 0; i < menuItems.length; i += 4)
					{
						if (menuItems[i + 3] == 1)
						{
							any = true;
							break;
						}
					}
				}
				if (!any || selectedIndex * 4 >= menuItems.length)
					break;
				handleCommand(menuItems[selectedIndex * 4 + 2]);
				break;
			}

			case 51:
				pushScreen(48);
				break;

			case 52:
				pushScreen(50);
				break;

			case 53:
				pushScreen(53);
				break;

			case 54:
				pushScreen(52);
				break;

			// The loader gets the high byte of the command, which is 0 here since the command is
			// 56.
			case 56:
				new Loader(gameView, command >> 8 & 0xff);
				inMenu = false;
				GameView.releaseKeys();
				GameView.clearInput();
				break;

			// Shows the image chosen by the extra column of the selected item of screen 0.
			case 204:
				ImageLoader.showImage(ImageLoader.getImageIndex(screenItems[0][(selectedItem << 2) + 3]));
				break;

			default:
				break;
		}
	}

	/**
	 * Gives the radio state for a sound option (0 all off, 1 flag 0, 2 flag 1): 1 when that
	 * setting is active, else 2.
	 */
	public static byte checkState( int id )
	{
		int idState = 2;
		
		switch( id )
		{
			case 0:
				if(isSoundOn(-1))
					idState = 1;
				break;
				
			case 1:
				if(isSoundOn(0))
					idState = 1;
				break;
				
			case 2:
				if(isSoundOn(1))
					idState = 1;
				break;

			default:
				break;
		}
		
		return (byte) idState;
	}

	/**
	 * Selecting a radio option turns its setting on; setSoundFlag makes the options exclusive, so
	 * nothing has to be turned off here.
	 */
	public static void setPlayerState( int id, int idState )
	{
		switch( id )
		{
			case 0:
				if(idState == 1)
					setSoundFlag(-1, 1);
				break;
				
			case 1:
				if(idState == 1)
					setSoundFlag(0, 1);
				break;
				
			case 2:
				if(idState == 1)
					setSoundFlag(1, 1);
				break;

			default:
				break;
		}
	}

	/**
	 * Number of four-int items on a screen; 0 for a null array.
	 */
	static int countItems( int screen )
	{
		int attributes[] = screenItems[ screen ];
		
		if( attributes == null ) return 0;
		
		return attributes.length / 4;
	}
	
	/**
	 * Counts the selectable items, those of types 100 to 199.
	 */
	static int countSelectable( int screen )
	{
		int count = 0;
		
		int attributes[] = screenItems[ screen ];
		int stride = 0;
		
		for( int size = attributes.length / 4; size != 0; size-- )
		{
			int type = attributes[ stride + 2 ];
			stride += 4;
			if( type > 99 && type < 200 )
				count++;
		}
		return count;
	}
	
	/**
	 * Label of an item from its text id; a negative id gives "".
	 */
	static String getItemText( int screen, int index )
	{
		String menuStr = "";
		int textId = screenItems[ screen ][ ( index << 2 ) + 0 ];
		
		if( textId >= 0)
		{
			menuStr = getString( textId );
		}
		return menuStr;
	}
	
	/**
	 * Index of the first item of types 100 to 199, or -1 when the scan runs past the end.
	 */
	static int firstSelectable(int menuId)
	{
		int index = -1;
		
		countItems( menuId );
		int[] items = screenItems[ menuId ];
		
		boolean stop = false;
		for(int i = 0; !stop ; i++)
		{
			int pos = (i << 2) + 2;
			if( pos > items.length )
			{
				stop = true;
			}
			else
			{
				int type = items[pos];
				if( type > 99 && type < 200)
				{
					index = i;
					stop = true;
				}
			}
		}
		
		return index;
	}

	/**
	 * Index of the last selectable item, or -1.
	 */
	static int lastSelectable(int menuId)
	{
		int index = -1;
		int items[] = screenItems[menuId];
		
		for(int i = (items.length / 4) - 1; i >= 0; i--)
		{
			int type = items[(i << 2) + 2];
			
			if(type > 99 && type < 200)
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Finds an item by its text id; returns the item index or -1.
	 */
	static int findItem(int menuId, int id)
	{
		if(menuId < 0 || menuId >= screenItems.length)
			return -1;
		
		int items[] = screenItems[menuId];
		
		for(int i = 0; i < items.length; i += 4)
		{
			if(items[i + 0] == id)
				return i / 4;
		}
		return -1;
	}

	/**
	 * Inserts a four-int item before item index, where index may equal the item count to append.
	 * Example: index 2 in a 3-item screen copies ints 0 to 7, shifts 8 to 11 to 12 to 15, and
	 * writes the new item at 8.
	 */
	static void insertMenuItem(int menu, int index, int param0, int param1, int param2, int param3)
	{
		if(menu < 0 || menu >= screenItems.length)
			return;
		
		int items[] = screenItems[menu];
		
		index *= 4;
		
		if(index < 0 || index > items.length)
			return;
		
		int newItems[] = new int[items.length + 4];
		
		if(index == 0)
		{
			System.arraycopy(items, 0, newItems, 4, items.length);
		}
		else if(index == items.length)
		{
			System.arraycopy(items, 0, newItems, 0, items.length);
		}
		else
		{
			System.arraycopy(items, 0, newItems, 0, index);
			System.arraycopy(items, index, newItems, index + 4, items.length - index);
		}
		
		newItems[index + 0] = param0;
		newItems[index + 1] = param1;
		newItems[index + 2] = param2;
		newItems[index + 3] = param3;
		
		screenItems[menu] = newItems;
	}
	
	/**
	 * Screen 2 always scrolls; other screens scroll when they hold a text block (103, 104) or an
	 * icon (105).
	 */
	static boolean isScrollable( int screen )
	{
		if( screen == 2 )
			return true;
		if( screen < 0 || screen >= screenItems.length )
			return false;
		
		int attributes[] = screenItems[ screen ];
		
		int size = attributes.length / 4;
		int stride = 0;
		
		for( int i = 0; i < size; i++ )
		{
			int type = attributes[ stride + 2 ];
			stride += 4;
			if( type == 103 || type == 104 || type == 105 )
				return true;
		}
		return false;
	}
	
	/**
	 * Moves the selection down. On a text or icon item it first scrolls by one font line until the
	 * content bottom is reached, and jumps to a selectable item visible below when there is one.
	 * Otherwise it steps to the next item, wrapping to the top, and recurses past items that
	 * cannot be selected. Re-measuring at the end lets advanceScroll bring the new selection into
	 * view.
	 */
	static void moveDownInMenu()
	{
		if( countSelectable( currentScreen ) > 0 )
		{
			int blocks[] = screenItems[ currentScreen ];
			int type = blocks[ selectedItem * 4 + 2 ];
			int max = blocks.length / 4;
			
			if( type == 103 || type == 104 || type == 105 )
			{
				// scroll the text before moving to the next item
				int temp = measureMenu( currentScreen ) - listY - listHeight;
				
				if( -scrollY < temp )
				{
					scrollY -= GameView.fonts[2].getHeight();
				}
				if(hasBelow)
				{
					if(firstBelowIndex >= 0)
						selectedItem = firstBelowIndex;
					else
						selectedItem++;
				}
				
				return;
			}

			selectedItem++;
			if( selectedItem >= max )
			{
				selectedItem = 0;
				scrollY = listY;
			}
			
			type = blocks[ selectedItem * 4 + 2 ];
			if( type <= 99 || type >= 200 )
			{
				moveDownInMenu();
			}
		}
		resetCursor();
		measureMenu(currentScreen);
	}
	
	/**
	 * Moves the selection up. Text items scroll up one line at a time before the selection moves,
	 * and a jump target seen by drawScreen is used when it lies above. Below the first selectable
	 * item the selection wraps to the last one, and the method recurses past items that cannot be
	 * selected.
	 */
	static void moveUpInMenu()
	{
		boolean ascend = countSelectable( currentScreen ) > 0;
		int selectionId = selectedItem;
		
		if( ascend )
		{
			int blocks[] = screenItems[ currentScreen ];
			int type = blocks[ selectedItem * 4 + 2 ];
			
			if( type != 103 && type != 104 && type != 105 )
			{
				if(lastAboveIndex >= 0 && lastAboveIndex < selectedItem)
					selectedItem = lastAboveIndex;
				else
					selectedItem--;
			}
			else
			{
				if( scrollY < listY )
				{
					scrollY += GameView.fonts[2].getHeight();
				}
				else
				{
					selectedItem--;
				}
				if(hasAbove && selectionId == selectedItem)
				{
					selectedItem--;
				}
			}
			int min = firstSelectable( currentScreen );
			int max = lastSelectable( currentScreen );
			if( selectedItem < min )
			{
				selectedItem = max;
			}
			
			type = blocks[ selectedItem * 4 + 2 ];
			if( type <= 99 || type >= 200 )
			{
				moveUpInMenu();
			}
		}
		measureMenu( currentScreen );
	}
	
	/**
	 * Acts on the selected item by its type: 100 saves a history triple and opens the screen in
	 * its argument, 101 runs its argument as a command, 102 checks a radio row and applies it, and
	 * 106 runs its command only when the selected grid entry is available. Example: the title item
	 * 143, 2, 100 opens screen 2.
	 */
	static void activateItem()
	{
		int size = screenItems[ currentScreen ].length / 4;
		
		if(selectedItem < 0 || selectedItem >= size) return;
		
		int items[] = screenItems[ currentScreen ];
		int pos = selectedItem * 4;
		int commandId = items[ pos + 1 ];
		int extra = items[ pos + 3 ];
		
		switch( items[ pos + 2 ] )
		{
			case 100:
				screenHistory.push( new Integer( currentScreen ) );
				screenHistory.push( new Integer( selectedItem ) );
				screenHistory.push( new Integer( scrollY ) );
				pushScreen( commandId );
				return;
				
			case 101:
				break;
				
			case 102:
			{
				// radio rows: position of the chosen row among all radio rows
				int position = -1;
				for( int i = 0; i <= selectedItem; i++ )
				{
					if( screenItems[ currentScreen ][ ( i << 2 ) + 2 ] == 102 )
						position++;
				}
				int maxId = countItems( currentScreen );
				int group = extra;
				// The extra column is the radio group: every radio row with the same group is
				// unchecked before this one is checked.
				if( group >= 0 )
				{
					int checkIndex = 0;
					for( int itemId = 0; itemId < maxId; itemId++ )
					{
						int attrib[] = screenItems[ currentScreen ];
						if( attrib[ ( itemId << 2 ) + 2 ] == 102 )
						{
							if( attrib[ ( itemId << 2 ) + 3 ] == group )
								checkStates[ checkIndex ] = 2;
							checkIndex++;
						}
					}
				}
				checkStates[ position ] = 1;
				
				setPlayerState( commandId, 1 );
				return;
			}
				
			case 106:
				if( selectedIndex * 4 < menuItems.length && menuItems[ selectedIndex * 4 + 3 ] == 1 )
					break;
				return;

			default:
				return;
		}
		handleCommand( commandId );
	}
	
	/**
	 * Prepares a screen: lays it out, builds dynamic items, collects labels, slider and timer
	 * values, radio states and wrapped text, then measures it and selects the first selectable
	 * item.
	 */
	static void loadScreen( int menuScreen )
	{
		layoutMenu( menuScreen );
		scrollY = listY;
				
		int[] itemsTab = screenItems[ currentScreen ];
		
		itemCount = countItems( menuScreen );
		
		if(itemText == null || itemText.length != itemCount)
			itemText = new String[itemCount];
		
		int itemLinesSize = 0;
		int checkStatesSize = 0;
		
		timerValue = -1;
		sliderValue = -1;
		leftIcon = -1;
		rightIcon = -1;
		
		for( int i = 0 ; i < itemCount; i++ )
		{
			switch( itemsTab[ ( i << 2 ) + 2 ] )
			{
				case 2:
					sliderValue = itemsTab[ ( i << 2 ) + 1 ];
					rightIcon = itemsTab[ ( i << 2 ) + 3 ];
					break;
					
				case 3:
					timerValue = itemsTab[ ( i << 2 ) + 1 ];
					leftIcon = itemsTab[ ( i << 2 ) + 3 ];

					// On screen 56 with no recorded scores the timer and its left key are hidden.
					if(currentScreen == 56 && GameView.campaignScore == 0 && GameView.freeplayScore == 0)
					{
						timerValue = -1;
						leftIcon = -1;
					}
					break;
					
				case 68:
				case 103:
				case 104:
					itemLinesSize++;
					break;

				// Radio rows fall through so that they also receive a label.
				case 102:
					checkStatesSize++;
				default:
					itemText[ i ] = getItemText( menuScreen, i );
					break;
			}
		}

		if( checkStatesSize > 0 )
		{
			if( checkStates == null || checkStates.length != checkStatesSize )
				checkStates = new byte[ checkStatesSize ];
			
			int checkIndex = 0;
			for( int k = 0; k < itemCount; k++ )
			{
				if( itemsTab[ ( k << 2 ) + 2 ] == 102 )
				{
					checkStates[ checkIndex ] = checkState( itemsTab[ ( k << 2 ) + 1 ] );
					checkIndex++;
				}
			}
		}
			
		if( itemLinesSize > 0 )
		{
			itemLines = new String[itemLinesSize][];
			int itemAttrib = 0;
			
			for( int j = 0; j < itemCount; j++ )
			{
				int attrib = itemsTab[ ( j << 2 ) + 2 ];
					
				if( attrib == 103 )
				{
					itemLines[ itemAttrib ] = wrapText( getItemText( menuScreen, j ), GameView.fonts[2], listWidth, 0 );
					itemAttrib++;
				}
				else if( attrib == 68 )
				{
					itemLines[ itemAttrib ] = wrapText( getItemText( menuScreen, j ), GameView.fonts[1], listWidth, 0 );
					itemAttrib++;
				}
				else if( attrib == 104 )
				{
					int type = itemsTab[ ( j << 2 ) + 1 ];
					int textId = itemsTab[ ( j << 2 ) + 0 ];
					int index = itemsTab[ ( j << 2 ) + 3 ];
					itemLines[ itemAttrib ] = buildScreenText( type, GameView.fonts[2], listWidth, index, textId );
					itemAttrib++;
				}
			}
				
			// Screens with text blocks switch the list to the frame layout and size the text areas
			// to it.
			listY = GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8);
			listX = GameView.spriteInfo[81][3] + 2;
			listWidth = GameView.screenWidth - listX - 10;
				
			if(listY < GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8))
				listY = GameView.spriteInfo[79][4] + (GameView.fonts[1].getHeight() + 16 + 4 + 8);
				
			listHeight = GameView.screenHeight - listY - GameView.spriteInfo[80][4] - GameView.spriteInfo[81][4];
				
			GameView.setWidgetBounds(1, listX, listY, listWidth, listHeight);
			GameView.setWidgetBounds(6, listX, listY, listWidth, listHeight);
			scrollY = listY;
		}
		
		measureMenu( menuScreen );
		selectedItem = firstSelectable( menuScreen );
	}
	
	/**
	 * Drops the old screen's labels and wrapped lines before the next screen loads.
	 */
	static void clearScreen( int menuScreen )
	{
		itemText = null;
		itemLines = null;
		itemCount = 0;
	}

	/**
	 * Reloads the team screen once a running upgrade has finished, so its entries show the new
	 * level.
	 */
	static void refreshScreen()
	{
		switch(currentScreen)
		{
			case 48:
				if (GameView.upgradeFinished)
				{
					loadScreen(48);
					GameView.upgradeFinished = false;
				}
				break;

			default:
				break;
		}
	}
	
	/**
	 * Draws the current screen each frame. itemHeight starts at scrollY and grows by each item's
	 * height; every item is measured with a null Graphics first and drawn only when visible, and
	 * the selected item is drawn regardless so its scroll correction runs. The pass also records
	 * hasAbove, hasBelow and the jump targets used for navigation.
	 */
	static void drawScreen( Graphics graphicsContext )
	{
		if( currentScreen == -1 ) return;
		int attributes[] = screenItems[ currentScreen ];
		int itemHeight = scrollY;
		int counter = 0;
		int checkCount = 0;
		hasBelow = false;
		hasAbove = false;
		boolean textVisible = false;
		hasText = false;
		firstBelowIndex = -1;
		lastAboveIndex = -1;

		// A screen whose first item is an info panel skips the title backdrop.
		if(attributes[2] != 52)
			WorldRenderer.drawTitleBackdrop(graphicsContext);
		
		if( isScrollable( currentScreen ) )
		{
			WorldRenderer.drawFrame( graphicsContext, 0, listY, GameView.screenWidth, listHeight + GameView.spriteInfo[81][4] );
		}
		
		for( int index = 0; index < itemCount; index++ )
		{
			int type = attributes[ ( index << 2 ) + 2 ];
			// Items cleared to -1 are skipped.
			if( type < 0 ) continue;

			String label;
			if( ( itemText != null ) && ( itemText[ index ] != null ) )
				label = itemText[ index ];
			else
				label = "";
			
			graphicsContext.setClip( listX, listY, listWidth, listHeight );
			
			switch( type )
			{
				case 1:
					drawTitle( graphicsContext );
					break;
					
				case 2:
				case 3:
					break;

				case 50:
					drawHeader( graphicsContext, label, attributes[ ( index << 2 ) + 1 ], GameView.spriteInfo[79][4] );
					break;

				case 52:
					itemHeight += WorldRenderer.drawInfoPanel( graphicsContext, attributes[ ( index << 2 ) + 1 ] );
					break;

				case 68:
				{
					String[] lines = itemLines[ counter ];
					counter++;
					int height = drawLines( null, lines, itemHeight );
					if( itemHeight + height > listY && itemHeight < listY + listHeight )
					{
						height = drawLines( graphicsContext, lines, itemHeight );
					}
					itemHeight += height;
					break;
				}

				case 103:
				case 104:
				{
					String[] lines = itemLines[ counter ];
					counter++;
					int height = drawLinesFont( null, lines, itemHeight, -1 );
					if( itemHeight + height > listY && itemHeight < listY + listHeight )
					{
						drawLinesFont( graphicsContext, lines, itemHeight, -1 );
						textVisible = true;
						// A text block drawn after a labelled item that lies above the selection
						// is where moveUpInMenu can jump.
						if( hasText && lastItemIndex < selectedItem )
						{
							hasAbove = true;
							lastAboveIndex = index;
						}
					}
					itemHeight += height;
					break;
				}

				case 105:
				{
					int spriteId = attributes[ ( index << 2 ) + 1 ];
					int frame = attributes[ ( index << 2 ) + 3 ];
					int height = drawIcon( null, spriteId, itemHeight, frame );
					if( itemHeight + height > listY && itemHeight < listY + listHeight )
					{
						drawIcon( graphicsContext, spriteId, itemHeight, frame );
						textVisible = true;
						if( hasText && lastItemIndex < selectedItem )
						{
							hasAbove = true;
						}
					}
					itemHeight += height;
					break;
				}

				case 106:
					itemHeight += drawGrid( graphicsContext, itemHeight );
					break;

				default:
				{
					boolean selected = ( index == selectedItem );
					int height;
					if( type == 102 )
						height = drawRow( null, label, itemHeight, selected, checkCount );
					else
						height = drawItem( null, label, itemHeight, selected, 0, index );
					hasText = true;

					if( itemHeight + height > listY && itemHeight < listY + listHeight || selected )
					{
						if( type == 102 )
						{
							drawRow( graphicsContext, label, itemHeight, selected, checkCount );
						}
						else
						{
							drawItem( graphicsContext, label, itemHeight, selected, selected ? 401 : 785, index );
						}

						// remember the first item below a visible text block
						if( textVisible && index > selectedItem )
						{
							hasBelow = true;
							if( firstBelowIndex < 0 )
								firstBelowIndex = index;
						}
						hasText = true;
						lastItemIndex = index;
					}

					if( type == 102 )
						checkCount++;
					itemHeight += height;
					break;
				}
			}
		}
		
		drawFooter( graphicsContext );
	}
	
	/**
	 * Pops the scroll position, item and screen in the reverse of the push order; the selection
	 * and scroll are set after pushScreen, which would otherwise reset them.
	 */
	static void popScreen()
	{
		if( !screenHistory.empty() )
		{
			int scrollPosition = ( ( Integer )( screenHistory.pop() ) ).intValue();
			int menuItem = ( ( Integer )( screenHistory.pop() ) ).intValue();
			pushScreen( ( ( Integer )( screenHistory.pop() ) ).intValue() );
			
			selectedItem = menuItem;
			scrollY = scrollPosition;
		}
	}
	
	/**
	 * Replaces the current screen: the old screen's text is cleared, currentScreen is set first so
	 * layout code sees the new screen, and then the new screen is loaded.
	 */
	static void pushScreen( int screenId )
	{
		int newScreen = screenId;
		
		clearScreen( currentScreen );
		
		currentScreen = newScreen;
		
		loadScreen( newScreen );
	}

	/**
	 * Reads the sound flags from record 1, or on first run stores the default of flag 0 on and the
	 * rest off.
	 */
	public static void loadSettings()
	{
		if(recordStoreExists(1))
		{
			soundSettings = readRecord(1);
		}
		else
		{
			soundSettings[0] = 1;
			soundSettings[1] = 0;
			soundSettings[2] = 0;
			soundSettings[3] = 0;
			saveSettings();
		}
	}
	
	public static void saveSettings()
	{
		writeRecord(1, soundSettings);
	}
	
	/**
	 * Sets a sound flag, ignoring out-of-range types and states other than 0 and 1. Turning flag 0
	 * or 1 on clears the other, and type -1 with state 1 turns both off. Example: setSoundFlag(1,
	 * 1) gives {0, 1, ...}. Other cases write the state directly.
	 */
	public static void setSoundFlag( int soundType, int soundState )
	{
		if( soundType >= -1 && soundType < soundSettings.length && ( soundState == 0 || soundState == 1 ) )
		{
			if( soundType == 0 && soundState == 1 )
			{
				soundSettings[0] = 1;
				soundSettings[1] = 0;
			}
			else if( soundType == 1 && soundState == 1 )
			{
				soundSettings[0] = 0;
				soundSettings[1] = 1;
			}
			else if( soundType == -1 && soundState == 1 )
			{
				soundSettings[0] = 0;
				soundSettings[1] = 0;
			}
			else
			{
				soundSettings[soundType] = ( byte ) soundState;
			}
		}
	}
	
	/**
	 * Type -1 reports whether all sound is off; types 0 to 3 report whether that flag is 1;
	 * anything else is false.
	 */
	public static boolean isSoundOn( int soundType )
	{
		if( soundType >= -1 && soundType < soundSettings.length )
		{
			// -1 means that all sound is off
			if( soundType == -1 )
			{
				return soundSettings[0] == 0 && soundSettings[1] == 0;
			}
			return soundSettings[soundType] == 1;
		}
		return false;
	}

	/**
	 * Sets up the application only when no view exists yet. Strings must be loaded before the view
	 * is created, and colours and fonts before the game thread starts drawing; the sound settings
	 * are loaded after that, then the state is set to 2.
	 */
	public HG()
	{
		midlet = this;
		if(gameView == null)
		{
			loadLocaleFile();
			String phoneLocale = System.getProperty ("microedition.locale");
			if(phoneLocale != null)
				phoneLocale = phoneLocale.toUpperCase();
			selectLocale(phoneLocale);
			gameView = new GameView(this);
			GameView.colors = readIntTable();
			GameView.fonts = loadFonts();
			Display.getDisplay(this).setCurrent(gameView);
			GameView.thread = new Thread(gameView);
			GameView.thread.start();
			loadSettings();
			GameView.setState(2);
		}
	}

	/**
	 * Only notifies the platform; there is no extra cleanup here.
	 */
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	/**
	 * Passes the system pause on to the view.
	 */
	public void pauseApp()
	{
		if(gameView != null)
			gameView.pause();
	}

	/**
	 * Startup work happens in the constructor, so nothing is done here.
	 */
	protected void startApp()
	{
	}

	/**
	 * Soft keys are drawn and handled by the game view, so platform commands are ignored.
	 */
	public void commandAction(Command c, Displayable d) { }
}
