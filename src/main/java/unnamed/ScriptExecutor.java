/*
 * Interprets a line-based story script on a MIDP canvas and keeps all interpreter state in
 * instance fields shared by the loader, the per-frame step, painting and key handling. startScript
 * or loadGame runs loadScript on a worker thread, which splits a length-prefixed resource into
 * UTF-8 lines; parseHeader then turns the leading '#' lines into tables such as palette,
 * variables, flags, string pool and procedures, leaving only body lines. paint draws from the same
 * fields according to state and opcode, and onKeyPressed hands keys either to the handler of the
 * line that is waiting or to the pause menu. All tokenizing goes through one shared cursor,
 * tokenPos, so every reader resets it before scanning a line. saveGame and loadGame exchange the
 * state through one record-store record whose fields must be written and read in the same order.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// 脚本执行引擎: 解析并执行流程控制脚本
public final class ScriptExecutor {
	/**
	 * Runs a line-based script. Each update fetches one line when lineDone is set and matches
	 * its first token against opcodeNames. The matching handler then runs every frame until it
	 * sets lineDone again.
	 */
	private static final Font font;
	/**
	 * Lookup table for "K<n>" operands in evalInt and for the key indexes on "#M" header rows.
	 * Entries 0 to 11 are key codes, 12 and 13 are the raw values -6 and -7 that onKeyPressed and
	 * the key handlers also test, and 14 to 18 are game-action constants, so "K18" evaluates to
	 * Canvas.FIRE.
	 */
	private static final int[] keyCodes;
	/**
	 * Screen offsets (dx, dy) for one shake: paint uses row shakeStep on the current frame, moves
	 * one row further per painted frame in state 1 and clears shaking after the ninth row, so a
	 * shake lasts nine paints even without "UK".
	 */
	private final int[][] shakeOffsets;
	/**
	 * A name's position is the opcode number that parseOpcode stores and that executeOp,
	 * onKeyPressed and paint switch on, so inserting or reordering names renumbers every opcode;
	 * for example "T" is 17, "L" is 21 and "AS" is 22. Matching is exact and case-sensitive.
	 */
	private static final String[] opcodeNames = {
		"START",
		"END",
		"PS",
		"PE",
		"CS",
		"LP",
		"B",
		"P",
		"HP",
		"RP",
		"LA",
		"A",
		"HA",
		"RA",
		"R1",
		"R2",
		"R",
		"T",
		"M",
		"O",
		"S",
		"L",
		"AS",
		"MO",
		"ADD",
		"MIN",
		"ASS",
		"INV",
		"G",
		"IF",
		"FI",
		"W",
		"CA",
		"RE",
		"PU",
		"PO",
		"AK",
		"CK",
		"K",
		"SK",
		"UK",
		"PL",
		"ST",
		"E",
		"Q"};
	/**
	 * Number of pause-menu rows shown at once; drawPauseMenu uses menuItems.length instead when
	 * that is smaller.
	 */
	private static int visibleItems;
	/**
	 * Pause-menu labels; a label's index is the action number handleMenuAction receives, so this
	 * order fixes what each row does.
	 */
	private static final String[] menuItems;
	/**
	 * 菜单项的最大文字宽度
	 */
	private static int maxNameWidth;

	/**
	 * True while a Sprite image is being created; paint returns at once, drawing nothing, while it
	 * is set.
	 */
	public boolean loading;
	public GameCanvas canvas;
	public int screenHeight;
	public int screenWidth;
	/**
	 * Top of the 21-pixel speaker-name box, which ends on the first pixel row of the bottom panel.
	 */
	public int boxTop;
	/**
	 * Top of the 44-pixel text panel along the bottom edge, screenHeight - 44; sprites placed with
	 * y = -1 stand on this line.
	 */
	public int panelY;
	/**
	 * onKeyPressed passes this field, not its own keyCode argument, to the dialog, list, choice
	 * and menu handlers, and tests keyCode only against -6.
	 */
	public int lastKey;
	/**
	 * Shift-reduce stack of evalCondition holding operator codes 1 to 5, the end marker 6 and the
	 * truth values 7 (true) and 8 (false); it is a field, so opIfCondition empties it after each
	 * use.
	 */
	private Vector valueStack;
	/**
	 * While true, key -6 opens the pause menu during a waiting line; "AK" sets it and "CK" clears
	 * it.
	 */
	private boolean flowReady;
	/**
	 * Set when an "AS" line has a "C" token after its count; only then does key -7 end the choice,
	 * storing S3 = -1.
	 */
	private boolean selectionMode;
	/**
	 * Signal from a handler that its line is finished, so update fetches the next line on its next
	 * call. A handler that never sets it keeps running on the same line every frame.
	 */
	private boolean lineDone;
	/**
	 * One entry per shown row of an "L" list; true draws a red dot on the button and makes it 8
	 * pixels wider.
	 */
	private boolean[] markedItems;
	/**
	 * Set by a handler while it waits for a key; key -6 opens the pause menu only while it is set,
	 * and update clears it on every new line.
	 */
	private boolean waiting;
	private boolean shaking;
	/**
	 * Set once the whole dialog text is revealed; together with showDialog it makes paint keep
	 * drawing the dialog after the script has moved on to later lines.
	 */
	private boolean textFinished;
	private boolean showDialog;// 是否显示对话框
	/**
	 * Set by drawDialog when the text does not fit in two lines; opTypeText then waits, and
	 * handleDialogKey turns to the next page.
	 */
	private boolean typing;
	/**
	 * Slot picture drawn at (0, 0) as the backdrop; while it is null paint fills the screen with
	 * bgColor instead.
	 */
	private Sprite background;
	/**
	 * Boolean script variables "B<n>", sized by the header count and given their start values by
	 * the "#B" line.
	 */
	private boolean[] flags;
	/**
	 * -1 while the main body runs, otherwise the index of the procedure whose lines fetchLine
	 * reads.
	 */
	private int procedureIndex;
	/**
	 * Colours in 0xRRGGBB form, indexed by "CS" lines and by the "$c" colour escape inside text.
	 */
	private int[] palette;
	/**
	 * Line being executed. nextToken stops only at '\r' or a delimiter, so every line needs the
	 * trailing '\r' of a CRLF file; reading past the last token of a line without it throws.
	 */
	private String currentLine;
	private byte opcode;
	/**
	 * Mode read by update, paint and onKeyPressed: 0 shows load progress, 1 runs the script, 2
	 * draws nothing, 4 shows the pause menu, 5 is set by "END" or a failed load and 6 by "E",
	 * while 3 and 7 draw only the backdrop, 7 with a loading bar. Only state 1 advances the
	 * script.
	 */
	public byte state;
	/**
	 * Integer script variables "I<n>", sized by the header count and filled from the "#I" line.
	 */
	private int[] variables;
	private int lineIndex;
	/**
	 * Load progress from 0 to 100, written by loadScript and drawn while state is 0.
	 */
	public int loadProgress;
	/**
	 * A token's position is its code: conditionIndex maps "!", "&&", "||", "(" and ")" to 1 to 5,
	 * and 6, 7 and 8 are the end marker and the true and false codes used by evalCondition.
	 */
	private final String[] conditionTokens;
	/**
	 * Raw lines of the loaded script; after parseHeader only body lines remain, so index 0 is the
	 * first line after the header and the targets of "G" and "IF" count from there.
	 */
	private Vector scriptLines;
	/**
	 * Rows of five ints from the "#M" header line: the first is stored as read, the next three go
	 * through keyCodes, and the fifth goes through keyCodes unless it starts with '-', which
	 * stores -1.
	 */
	private int[][] menuRects;
	private int scrollStart;
	/**
	 * Last option index that fits on screen; -1 until the first paint of an "AS" line computes it,
	 * and it stays -1 when every option fits. scrollStart is the first option shown.
	 */
	private int scrollEnd;
	private int backgroundIndex;
	private int tokenPos;
	private int bgColor;
	private int selectTop;
	/**
	 * Maps each shown "L" row to its item position within the line, so FIRE in handleSelectKey
	 * reports positions that count hidden items too.
	 */
	private int[] itemIndexes;
	private int selectBottom;
	/**
	 * Width of the widest shown "L" text, at least 60 and at most screenWidth; every button uses
	 * it.
	 */
	private int buttonWidth;
	private int menuTop;
	/**
	 * Last visible pause-menu row, or -1 while the menu does not scroll; menuTop is the first.
	 */
	private int menuBottom;
	private int shakeStep;
	/**
	 * Start value given by "PL", -1 when no timer is set; the shown code only stores, saves and
	 * loads it.
	 */
	private int timerStart;
	/**
	 * Loop count given by "PL", with -1 standing for any negative count.
	 */
	private int timerLoops;
	/**
	 * List index that paint reads in state 3; no method of this class changes it from 0.
	 */
	private int vectorIndex;
	private int menuSelection;
	private int textColor;
	/**
	 * Colour from the "#TC" header line; every "T" line starts its text in this colour.
	 */
	private int defaultTextColor;
	/**
	 * Index in dialogText of the first character that did not fit, recorded by drawDialog so the
	 * next page starts there.
	 */
	private int textOffset;
	/**
	 * Characters drawn so far in the current drawing pass; drawRichText stops once it reaches
	 * visibleChars, so callers reset it before each pass.
	 */
	private int charCount;
	/**
	 * Characters of dialogText revealed so far, with escapes not counted; opTypeText raises it by
	 * one every textSpeed frames.
	 */
	private int visibleChars;
	/**
	 * Frames per revealed character, set by "#TS"; it is used as a divisor in opTypeText, so it
	 * must be at least 1.
	 */
	private int textSpeed;
	/**
	 * Drawing colour in effect where the text was cut, restored when the next page starts so a
	 * "$c" colour carries over the page break.
	 */
	private int savedTextColor;
	/**
	 * Number of executeOp calls made on the current line so far; 0 on the first call.
	 */
	private int frameCount;
	private int waitFrames;
	/**
	 * Triples of strings from "#O" header lines, filled in the order those lines appear.
	 */
	private String[][] choiceButtons;
	/**
	 * Action table of the condition parser, indexed first by the topmost operator code on
	 * valueStack and then by the next input code; evalCondition reduces on 0, shifts on 1 or 2 and
	 * fails on 3.
	 */
	private static final byte parseTable[][];
	/**
	 * Picture slots addressed by number in script lines and sized by the header; a null entry is
	 * an empty slot.
	 */
	private Sprite[] sprites;
	/**
	 * One Vector of lines per procedure, from its "#PS" line to its "#PE" line with the leading
	 * '#' removed, so a call starts on the no-op "PS" line and "PE" returns.
	 */
	private Vector[] procedures;
	private int[][] hitBoxes;
	/**
	 * Return points as int[2] {procedureIndex, lineIndex}, pushed by "CA" and popped by "RE" and
	 * "PE".
	 */
	private Vector callStack;
	/**
	 * Resource path of the loaded script; loadGame reloads the script only when the saved name
	 * differs from this one.
	 */
	public String scriptName = null;
	/**
	 * Integer values that this class only clears, saves and loads; nothing here draws them.
	 */
	private Vector effects;
	/**
	 * Flat list of shown sprites as triples (slot, x, y); x = -1 centres the sprite horizontally
	 * and y = -1 stands it on panelY.
	 */
	private Vector spriteSlots;
	/**
	 * Integer lists changed by "PU" and "PO" lines and kept in saves.
	 */
	private Vector[] choiceLists;
	private String[] options;
	private String questionText;// 提问文本
	private String[] choiceTexts;
	/**
	 * Text of the current "T" line; each FIRE page cuts the part already shown from its front.
	 */
	private String dialogText;
	private String speakerName;
	/**
	 * Strings from "#S" header lines in order; readString returns entry n when a string operand is
	 * the integer n.
	 */
	private String[] stringPool;
	/**
	 * Twenty integers addressed as "%n"; the size is fixed rather than taken from the header, and
	 * reset leaves their values as they are.
	 */
	private int[] counters;
	/**
	 * Seven registers read as "S<n>"; S2 receives the result of an "L" list and S3 the result of
	 * an "AS" choice, with -1 meaning cancelled.
	 */
	private int[] registers;

	static {
		// Same font that charWidth uses to measure ASCII characters, so measured widths match the
		// drawn text.
		font = GameCanvas.smallFont;
		keyCodes = new int[] {
			Canvas.KEY_NUM0,
			Canvas.KEY_NUM1,
			Canvas.KEY_NUM2,
			Canvas.KEY_NUM3,
			Canvas.KEY_NUM4,
			Canvas.KEY_NUM5,
			Canvas.KEY_NUM6,
			Canvas.KEY_NUM7,
			Canvas.KEY_NUM8,
			Canvas.KEY_NUM9,
			Canvas.KEY_STAR,
			Canvas.KEY_POUND,
			-6,
			-7,
			Canvas.UP,
			Canvas.DOWN,
			Canvas.LEFT,
			Canvas.RIGHT,
			Canvas.FIRE
		};
		menuItems = new String[] {
			"\u7ee7\u7eed\u6e38\u620f",
			"\u6e38\u620f\u5e2e\u52a9",
			"\u4fdd\u5b58\u6e38\u620f",
			"\u8f7d\u5165\u6e38\u620f",
			"\u8fd4\u56de\u4e3b\u83dc\u5355" };
		maxNameWidth = 0;
		visibleItems = 5;
		parseTable = (new byte[][] {
	            new byte[] {
	                3, 3, 0, 0, 3, 0, 0
	            }, new byte[] {
	                1, 1, 0, 0, 1, 0, 0
	            }, new byte[] {
	                1, 1, 0, 0, 1, 0, 0
	            }, new byte[] {
	                1, 1, 1, 0, 1, 0, 0
	            }, new byte[] {
	                1, 1, 1, 1, 1, 2, 3
	            }, new byte[] {
	                3, 3, 0, 0, 3, 0, 0
	            }, new byte[] {
	                1, 1, 1, 1, 1, 3, 2
	            }
	        });
	}

	/**
	 * Starts in state 2, where paint draws nothing and update does nothing, until startScript or
	 * loadGame loads a script. Most tables stay null until parseHeader sizes them from the script
	 * header.
	 */
	public ScriptExecutor(GameCanvas canvas, int width, int height)	{
		scriptLines = new Vector(500);
		procedures = null;
		callStack = new Vector();
		registers = (new int[] {
			0, 0, 0, 0, 0, 0, 0
		});
		counters = new int[20];
		sprites = null;
		background = null;
		backgroundIndex = -1;
		spriteSlots = new Vector(5);
		effects = new Vector();
		palette = null;
		menuRects = null;
		hitBoxes = null;
		variables = null;
		flags = null;
		stringPool = null;
		choiceButtons = null;
		choiceLists = null;
		lineIndex = 0;
		currentLine = null;
		opcode = -1;
		procedureIndex = -1;
		lineDone = true;
		tokenPos = 0;
		frameCount = 0;
		flowReady = true;
		waiting = false;
		menuSelection = 0;
		state = 2;
		bgColor = 0;
		textSpeed = 1;
		defaultTextColor = 0xffffff;
		textColor = 0xffffff;
		savedTextColor = 0xffffff;
		speakerName = null;
		dialogText = null;
		charCount = 0;
		visibleChars = 0;
		textOffset = 0;
		typing = false;
		showDialog = false;
		textFinished = false;
		waitFrames = 0;
		vectorIndex = 0;
		questionText = null;
		options = null;
		selectionMode = false;
		scrollStart = 0;
		scrollEnd = -1;
		choiceTexts = null;
		markedItems = null;
		itemIndexes = null;
		buttonWidth = 0;
		selectTop = 0;
		selectBottom = -1;
		menuTop = 0;
		menuBottom = -1;
		shaking = false;
		shakeStep = 0;
		shakeOffsets = (new int[][] {
			new int[] {
				-3, 3
			}, new int[] {
				3, 3
			}, new int[] {
				0, 0
			}, new int[] {
				-3, -3
			}, new int[] {
				3, -3
			}, new int[] {
				0, 0
			}, new int[] {
				-3, 3
			}, new int[] {
				-3, -3
			}, new int[] {
				0, 0
			}
		});
		timerStart = -1;
		timerLoops = 0;
		loading = false;

		// Picks the label with the most characters, the first one on ties, and measures only that
		// label in pixels, so the menu width assumes more characters means a wider label.
		int i = 0;
		// 计算菜单项的最大宽度
		maxNameWidth = menuItems[0].length();
		for (int n = 1; n < menuItems.length; n++) {
			if (maxNameWidth < menuItems[n].length()) {
				i = n;
				maxNameWidth = menuItems[n].length();
			}
		}
		maxNameWidth = textWidth(menuItems[i]);
		conditionTokens = (new String[] {
            "condition", "!", "&&", "||", "(", ")", "#", "true", "false"
        });
		valueStack = new Vector(30);
		loadProgress = 0;
		this.canvas = canvas;
		this.screenWidth = width;
		this.screenHeight = height;
		this.panelY = this.screenHeight - 44;

		// boxTop is panelY - 20, e.g. height 208 gives panelY 164 and boxTop 144, so the 21-pixel
		// name box covers rows 144 to 164 and shares row 164 with the panel.
		this.boxTop = this.panelY - 21 + 1;

		for (int k = 0; k < counters.length; k++) {
			counters[k] = 0;
		}
		state = 2;
	}

	private void drawFrame(Graphics g)
	{
		GraphicsUtil.drawFrame(g, 0, panelY, screenWidth, 44);
	}

	/**
	 * 更新 +=
	 */

	private void opAdd() {
	    // Form "ADD target value": a "%n" target adds to counters[n], and any other target drops
	    // its first character and adds to variables, e.g. "ADD I3 5" raises variables[3] by 5. The
	    // value goes through evalInt, so "ADD %1 I2" adds variables[2] and an unknown operand adds
	    // 0.
	    this.tokenPos = 0;
	    nextToken(this.currentLine);
	    
	    String token_b = nextToken(this.currentLine);
	    if (token_b.charAt(0) == '%') {	   
	        int index = Integer.parseInt(token_b.substring(1));
	        String value_e = nextToken(this.currentLine);
	        int  value = evalInt(value_e);
	        this.counters[index] += value;
	    } else {
	        int index = Integer.parseInt(token_b.substring(1));
	        String value_e = nextToken(this.currentLine);
	        int value = evalInt(value_e);
	        this.variables[index] += value;
	    }
	    this.lineDone = true;
	}

	/**
	 * 启用流程控制按键
	 */

	private void opEnableFlow()
	{
		this.flowReady = true;
		lineDone = true;
	}

	/**
	 * 更新寄存器
	 */

	private void opAssign() {
	    // Form "ASS target value": "I<n>" writes variables, "B<n>" writes flags through
	    // evalBoolean, and any other prefix writes counters, so "ASS %2 S3" copies register S3
	    // into counters[2].
	    this.tokenPos = 0;
	    nextToken(this.currentLine);

	    String token_b = nextToken(this.currentLine);
	    if (token_b.charAt(0) == 'I') {	    
	        int index = Integer.parseInt(token_b.substring(1));
	        String value_e = nextToken(this.currentLine);
	        int value = evalInt(value_e);
	        this.variables[index] = value;
	    } else if (token_b.charAt(0) == 'B') {
	    	int index = Integer.parseInt(token_b.substring(1));
	        String value_e = nextToken(this.currentLine);
	        boolean value = evalBoolean(value_e);
	        this.flags[index] = value;
	    } else {
	        int index = Integer.parseInt(token_b.substring(1));
	        String value_e = nextToken(this.currentLine);
	        int value = evalInt(value_e);
	        this.counters[index] = value;
	    }
	    lineDone = true;
	}

	/**
	 * 函数调用
	 */

	private void opPushCall()
	{

		// lineIndex already points past the "CA" line, so the saved pair resumes at the following
		// line when the procedure returns.
		int[] tmp = new int[2];
		tmp[0] = procedureIndex;
		tmp[1] = lineIndex;
		callStack.addElement(tmp);
		tokenPos = 0;
		nextToken(currentLine);
		procedureIndex = Integer.parseInt(nextToken(currentLine));
		lineIndex = 0;
		lineDone = true;
	}

	/**
	 * 禁用流程控制按键
	 */

	private void opDisableFlow()
	{
		this.flowReady = false;
		lineDone = true;
	}

	/**
	 * 设置背景颜色
	 */

	private void opSetBgColor()
	{
		// Form "CS n" with a palette index, so the header must declare a palette; the backdrop
		// picture and any kept dialog are dropped so paint fills the screen with the colour alone.
		tokenPos = 0;
		nextToken(currentLine);
		int tmp = Integer.parseInt(nextToken(currentLine));
		bgColor = palette[tmp];
		this.background = null;
		backgroundIndex = -1;
		this.showDialog = false;
		lineDone = true;
	}

	private void opEnd()
	{
		// lineDone stays false, and since update runs only in state 1, execution stops on this
		// line.
		state = 5;
	}

	private void opEndIf()
	{
		lineDone = true;
	}

	private void opEndGame()
	{
		// Same as opEnd but with state 6.
		state = 6;
	}

	/**
	 * 无条件跳转
	 */

	private void opGoto()
	{
		tokenPos = 0;
		nextToken(currentLine);
		// Form "G n"; n indexes the body being run, the main body or the current procedure, where
		// 0 is the first line after the header or the "PS" line.
		lineIndex = Integer.parseInt(nextToken(currentLine));
		lineDone = true;
	}

	/**
	 * 隐藏图片
	 */

	private void opClearSprites()
	{
		tokenPos = 0;
		nextToken(currentLine);
		// Form "HP n"; for any n every shown sprite is taken off the screen, while the loaded
		// images stay in sprites for later "P" lines, unlike with "RP".
		int i = Integer.parseInt(nextToken(currentLine));
		if (i == -1) {
			spriteSlots.removeAllElements();
		} else
		{
			spriteSlots.removeAllElements();
		}
		lineDone = true;
	}

	/**
	 * 条件跳转 语法: IF expr line
	 */

	private void opIfCondition() {
	    // The expression runs from index 3, just after "IF ", up to the next space, so it may
	    // contain no spaces; '\r' is appended because nextToken only recognises the end of a line
	    // by that character.
	    int length = currentLine.length();
	    StringBuffer sb = new StringBuffer();
	    int i = 3;
	    // 读取条件表达式
	    while (i < length) {

	        char ch = currentLine.charAt(i);
	        if (ch == ' ') {
	            i++;
	            sb.append('\r');
	            break;
	        }

	        sb.append(ch);
	        i++;
	    }


	    // 评估条件
	    boolean b = evalCondition(sb.toString());
	    // valueStack is a field, so it is emptied once the result is known; evalCondition moved
	    // tokenPos only over the copied expression, and the jump target is read with the local
	    // index i instead.
	    this.valueStack.removeAllElements();
	    System.gc();

	    sb.delete(0, sb.length());

	    // 读取跳转目标行号
	    while (true) {
	        if (i >= length) {
	            break;
	        }
	        char ch = currentLine.charAt(i);
	        // The target is read as digits only and ends at the first other character, normally
	        // the '\r'.
	        if (ch < '0' || ch > '9') {
	            break;
	        }

	        sb.append(ch);
	        i++;
	    }

	    // 转换成整数
	    int j = Integer.parseInt(sb.toString());

	    if (!b) {
	        lineIndex = j;
	    }
	    lineDone = true;
	}

	/**
	 * 取反布尔变量
	 */

	private void opToggleFlag()
	{
		tokenPos = 0;
		nextToken(currentLine);
		int i = Integer.parseInt(nextToken(currentLine));
		flags[i] = !flags[i];
		lineDone = true;
	}

	/**
	 * 载入图片
	 */

	private void opLoadSprite() {
	    // Form "LP slot name [ox oy w h]": name is a quoted string or a string-pool number.
	    // Without the four numbers the Sprite takes its size from the image; with them it records
	    // that offset and size, which draw and paint use for placement. loading is held for the
	    // whole line so paint skips those frames.
	    this.loading = true;
	    this.tokenPos = 0;
	    nextToken(this.currentLine);
	    int j = Integer.parseInt(nextToken(this.currentLine));
	    String s2 = readString(this.currentLine);	    
	    String s = nextToken(this.currentLine);
	    if (s == null) {
	        addSprite(j, s2);
	    } else {
	        int i = Integer.parseInt(s);
	        int k = Integer.parseInt(nextToken(this.currentLine));
	        int l = Integer.parseInt(nextToken(this.currentLine));
	        int i1 = Integer.parseInt(nextToken(this.currentLine));
	        addSpriteAt(j, s2, i, k, l, i1);
	    }
	    lineDone = true;
	    this.loading = false;
	}

	/**
	 * 更新-=
	 */

	private void opSubtract() {
	    // Mirror of opAdd for "MIN": a "%n" target subtracts from counters and any other target
	    // from variables, e.g. "MIN I0 1" lowers variables[0] by 1.
	    this.tokenPos = 0;
	    nextToken(this.currentLine);

	    String token = nextToken(this.currentLine);
	    if (token.charAt(0) == '%') {	    
	        int index = Integer.parseInt(token.substring(1));
	        String temp = nextToken(this.currentLine);
	        int value = evalInt(temp);
	        this.counters[index] -= value;
	    } else {
	        int index = Integer.parseInt(token.substring(1));
	        String temp = nextToken(this.currentLine);
	        int value = evalInt(temp);
	        this.variables[index] -= value;
	    }
	    this.lineDone = true;
	}

	/**
	 * 设置定时
	 */
	private void opSetTimer()	{
		// Form "PL start loops": a negative start or zero loops leaves the timer fields as they
		// were, and any negative loop count is stored as -1, so "PL 10 -5" gives timerStart 10 and
		// timerLoops -1.
		tokenPos = 0;
		nextToken(currentLine);
		int i = Integer.parseInt(nextToken(currentLine));
		int j = Integer.parseInt(nextToken(currentLine));
		if (i < 0 || j == 0)
		{
			lineDone = true;
			return;
		}
		if (j < 0)
		{
			j = -1;
		}
		this.timerStart = i;
		timerLoops = j;
		lineDone = true;
	}

	/**
	 * 删除列表元素
	 */

	private void opRemoveChoice()	{
		// Form "PO list value" removes every element equal to value; i steps back after each
		// removal so the element shifted into position i is checked too, e.g. [4, 7, 4] without 4
		// leaves [7].
		this.tokenPos = 0;
		nextToken(currentLine);
		int listIndex = Integer.parseInt(nextToken(currentLine));
		int index = Integer.parseInt(nextToken(currentLine));
		for (int i = 0; i < this.choiceLists[listIndex].size(); i++) {
	        Integer obj = (Integer) this.choiceLists[listIndex].elementAt(i);
			int j = obj.intValue();
			if (index == j) {
	            this.choiceLists[listIndex].removeElementAt(i);
				i--;
			}
		}
		lineDone = true;
	}

	/**
	 * 函数返回
	 */

	private void opReturn()
	{
		// Runs for "PE", the last line of a procedure; the call stack must not be empty, since
		// elementAt(-1) throws when "PE" is reached without an earlier "CA".
		int tmp = this.callStack.size();
		int[] targets = (int[])callStack.elementAt(tmp - 1);
		callStack.removeElementAt(tmp - 1);
		procedureIndex = targets[0];
		lineIndex = targets[1];
		lineDone = true;
	}

	private void opProcStart()
	{
		// "PS" only marks the first line of a procedure, where "CA" starts it.
		lineDone = true;
	}

	/**
	 * 增加列表元素
	 */

	private void opAddChoice()
	{
		// Form "PU list value"; the value is appended even when the list already holds it.
		tokenPos = 0;
		nextToken(currentLine);
		int j = Integer.parseInt(nextToken(currentLine));
		int i = Integer.parseInt(nextToken(currentLine));
		choiceLists[j].addElement(new Integer(i));
		lineDone = true;
	}

	/**
	 * 清理资源
	 */

	private void opResetAll()
	{
		// "R" clears the backdrop, the shown sprites, every loaded image together with the image
		// cache, and the effects list.
		this.background = null;
		backgroundIndex = -1;
		if (this.spriteSlots != null)
		{
			spriteSlots.removeAllElements();
		}
		clearSprites();
		if (this.effects != null)
		{
			effects.removeAllElements();
		}
		lineDone = true;
	}

	private void opClearEffects()
	{
		// "R2" clears only the effects list and leaves pictures alone.
		if (effects != null)
		{
			effects.removeAllElements();
		}
		lineDone = true;
	}

	private void opResetScene()
	{
		// "R1" clears the backdrop, the shown sprites and every loaded image, but keeps effects.
		background = null;
		backgroundIndex = -1;
		if (this.spriteSlots != null)
		{
			spriteSlots.removeAllElements();
		}
		clearSprites();
		lineDone = true;
	}

	/**
	 * 释放指定图片
	 */
	private void opRemoveSprite()
	{
		try {
			// Drops every shown triple using the slot, stepping back 3 after each removal, and
			// frees its image. Any exception skips lineDone.
			tokenPos = 0;
			nextToken(currentLine);
			int i = Integer.parseInt(nextToken(currentLine));
			// A slot that is the backdrop stops being the backdrop, so paint falls back to the
			// bgColor fill.
			if (i == backgroundIndex)
			{
				background = null;
				backgroundIndex = -1;
			}
			for (int k = 0; k < spriteSlots.size(); k += 3)
			{
				int j = ((Integer)spriteSlots.elementAt(k)).intValue();
				if (j == i)
				{
					// Elements are removed highest index first so k, k + 1 and k + 2 still address
					// the same triple during removal.
					spriteSlots.removeElementAt(k + 2);
					spriteSlots.removeElementAt(k + 1);
					spriteSlots.removeElementAt(k);
					k -= 3;
				}
			}

			// For an empty slot the release step is skipped, so "RP" on an unloaded slot only
			// takes it off the screen.
			if (sprites[i] != null)
			{
				ImageCache.removeImage(sprites[i].fileName);
				sprites[i].image = null;
				sprites[i] = null;
			}
			System.gc();
			lineDone = true;
		}catch(Exception e) {

		}
	}

	/**
	 * 函数返回
	 */

	private void opPopCall()
	{
		// "RE" returns from the middle of a procedure, skipping its remaining lines up to "PE";
		// like "PE" it needs a saved return point on callStack.
		int tmp = this.callStack.size();
		int[] targets = (int[])callStack.elementAt(tmp - 1);
		this.callStack.removeElementAt(tmp - 1);
		procedureIndex = targets[0];
		lineIndex = targets[1];
		lineDone = true;
	}

	/**
	 * 设置背景图片
	 */

	private void opSetBackground() {
	    // Form "B n"; the dialog kept by showDialog is hidden whether or not the slot can be used.
	    this.showDialog = false;
	    this.tokenPos = 0;
	    nextToken(this.currentLine);
	    int i = Integer.parseInt(nextToken(this.currentLine));
	    // A slot that is empty or has no image only logs, and the previous backdrop stays in
	    // place.
	    if (this.sprites[i] == null || this.sprites[i].image == null) {
	        System.out.println("script setBackGround error.");
	        System.out.println("unLoaded picture variable found.");
	    } else {
	        this.background = this.sprites[i];
	        this.backgroundIndex = i;
	    }
	    lineDone = true;
	}

	/**
	 * 抖动屏幕 开始
	 */

	private void opStartShake() {
	    // "SK" restarts the shake from its first offset even when one is already running.
	    this.shaking = true;
	    this.shakeStep = 0;
	    lineDone = true;
	}

	/**
	 * 选择分支
	 */

	private void opStartChoice() {
	    // Form "AS n [C] question option1 ... optionN", strings quoted or given as pool numbers.
	    // Only the first call parses the line; later calls do nothing until handleChoiceKey sets
	    // lineDone.
	    if (frameCount == 0) {
	        tokenPos = 0;
	        nextToken(currentLine);
	        int i1 = Integer.parseInt(nextToken(currentLine));
	        // j remembers the cursor so that a token other than "C" is read again as the start of
	        // the question.
	        int j = tokenPos;
	        String fmt = nextToken(currentLine);
	        if (fmt.compareTo("C") == 0) {
	            selectionMode = true;
	        } else {
	            selectionMode = false;
	            tokenPos = j;
	        }
	        // 读取提问文本
	        questionText = readString(currentLine);
	        // 读取选项文本
	        options = new String[i1];
	        // Exactly n options are read; a missing or malformed option string is stored as null.
	        for (int k = 0; k < i1; k++) {
	            options[k] = readString(currentLine);
	        }

	        // S3 starts on option 0, and resetting scrollEnd to -1 makes the next paint measure
	        // the window again.
	        registers[3] = 0;
	        scrollStart = 0;
	        scrollEnd = -1;
	        waiting = true;
	    }

	}

	/**
	 * 屏幕选择分支
	 */

	private void opStartSelect()	{
		// Form "L n", followed by n triples of visible flag, marked flag and text. The first pass
		// counts visible items to size the arrays, and the second fills them. itemIndexes maps
		// each shown row to its original item index, so with item 0 hidden, row 0 confirms as 1 in
		// S2.
		if (frameCount == 0)
		{
			tokenPos = 0;
			nextToken(currentLine);
			int j = 0;
			int i1 = Integer.parseInt(nextToken(currentLine));
			for (int j1 = 0; j1 < i1; j1++)
			{
				if (evalBoolean(nextToken(currentLine)))
				{
					j++;
				}
				// A hidden item still consumes its marked flag and its text, keeping the cursor on
				// the next triple.
				evalBoolean(nextToken(currentLine));
				readString(currentLine);
			}

			tokenPos = 0;
			nextToken(currentLine);
			nextToken(currentLine);
			choiceTexts = new String[j];
			markedItems = new boolean[j];
			itemIndexes = new int[j];
			int l1 = 0;
			// 60 pixels is the minimum button width; texts of 40 and 84 pixels give 84, and
			// anything wider than the screen is cut back to screenWidth below.
			buttonWidth = 60;
			for (int i2 = 0; i2 < i1; i2++)
			{
				if (evalBoolean(nextToken(currentLine)))
				{
					markedItems[l1] = evalBoolean(nextToken(currentLine));
					choiceTexts[l1] = readString(currentLine);
					itemIndexes[l1] = i2;
					buttonWidth = Math.max(buttonWidth, textWidth(choiceTexts[l1]));
					l1++;
				} else
				{
					nextToken(currentLine);
					readString(currentLine);
				}
			}

			// S2 holds the highlighted row until FIRE turns it into an item position, and the list
			// window is measured again on the next paint.
			registers[2] = 0;
			selectTop = 0;
			selectBottom = -1;
			if (buttonWidth > screenWidth)
			{
				buttonWidth = screenWidth;
			}
			waiting = true;
		}
	}

	/**
	 * 显示图片
	 */

	private void opShowSprite()
	{
		// Form "P [x y] slot": with one operand x and y become -1, centred and standing on panelY;
		// with three, x and y go through evalInt, so "P I0 -1 2" shows slot 2 at x = variables[0].
		// Only one sprite is shown at a time, and an empty slot leaves the screen unchanged.
		tokenPos = 0;
		nextToken(currentLine);
		String s1 = nextToken(currentLine);
		String s2 = nextToken(currentLine);
		int x;
		int y;
		int i1;
		if (s2 != null)
		{
			x = evalInt(s1);
			y = evalInt(s2);
			System.out.println("_showPic:x=" + x + " y=" + y);
			i1 = Integer.parseInt(nextToken(currentLine));
		} else
		{
			x = -1;
			y = -1;
			i1 = Integer.parseInt(s1);
		}
		if (sprites[i1] != null)
		{
			this.spriteSlots.removeAllElements();
			spriteSlots.addElement(new Integer(i1));
			spriteSlots.addElement(new Integer(x));
			spriteSlots.addElement(new Integer(y));
		}
		lineDone = true;
	}

	/**
	 * 开始绘制句子 开始解析句子
	 */
	private void opTypeText() {
	    // Form "T speaker text [any]". A third token sets showDialog, which keeps the finished
	    // text drawn after the script moves on; without it the line waits for FIRE. Later frames
	    // reveal one more character every textSpeed frames, e.g. every second frame for textSpeed
	    // 2.
	    if (frameCount == 0) {
	        // Starts a fresh reveal for the new text: nothing shown, no page pending, default text
	        // colour.
	        tokenPos = 0;
	        nextToken(currentLine);
	        visibleChars = 0;
	        typing = false;
	        textFinished = false;
	        textOffset = 0;
	        textColor = defaultTextColor;
	        // 获取说话人名字
	        speakerName = readString(currentLine);
	        // 获取说话内容
	        dialogText = readString(currentLine);
	        // Any third token, whatever its content, marks the text to stay on screen.
	        if (nextToken(currentLine) == null) {
	            showDialog = false;
	        } else {
	            showDialog = true;
	        }
	    } else {
	        // drawDialog sets typing when the text overflows its two lines; the line then waits
	        // for FIRE in handleDialogKey.
	        if (this.typing) {
	            waiting = true;
	            return;
	        }
	        // The target is the count of revealable characters, so a colour escape does not slow
	        // the reveal down.
	        int tmp = visibleLength(dialogText);
	        if (visibleChars < tmp) {
	            if (frameCount % textSpeed == 0) {
	                visibleChars++;
	            }
	        } else {
	            this.textFinished = true;
	            if (this.showDialog){
	                this.lineDone = true;
	                return;
	            }
	            waiting = true;
	            return;
	        }
	    }
	}

	private void opQuit()
	{
		lineDone = true;
	}

	private void opStart()
	{
		lineDone = true;
	}

	/**
	 * 取消定时
	 */

	private void opStopTimer()
	{
		timerStart = -1;
		lineDone = true;
	}

	/**
	 * 抖动屏幕 结束
	 */

	private void opStopShake()
	{
		shaking = false;
		lineDone = true;
	}

	/**
	 * 等待帧数
	 */

	private void opWaitFrames()	{
		// Form "W n"; update raises frameCount after each call, so the line ends on the call that
		// sees frameCount = n, meaning "W 3" occupies 4 updates, and n <= 0 ends it on the first
		// call.
		if (frameCount == 0) {
			tokenPos = 0;
			nextToken(currentLine);
			waitFrames = Integer.parseInt(nextToken(currentLine));
			if (waitFrames <= 0) {
				lineDone = true;
			}
		} else if (frameCount >= waitFrames) {
			lineDone = true;
		}
	}

	/**
	 * Gives 8 pixels to ' ' and U+3000, 12 pixels to any char above 256 without asking the font,
	 * and font widths to the rest; e.g. "A中" measures smallFont's width of 'A' plus 12.
	 */
	private static int charWidth(char cbyte) {
	    int cwidth = 0;
	    if ((cbyte == ' ') || (cbyte == '\u3000')) { // space
	        cwidth = 8;
	    } else if (cbyte > 256) { // Chinese character
	        cwidth = 12;
	    } else { // ASCII character
	        cwidth = GameCanvas.smallFont.charWidth(cbyte);
	    }

	    return cwidth;
	  }

	/**
	 * Matches the first token of the line exactly against opcodeNames; the first token of a line
	 * that starts with '\r' is null and compareTo then throws, so body lines must not be blank.
	 */
	private void parseOpcode()	{
		if (currentLine != null)
		{
			tokenPos = 0;
			String s = nextToken(currentLine);
			for (byte i = 0; i < opcodeNames.length; i++)
			{
				if (s.compareTo(opcodeNames[i]) == 0)
				{
					opcode = i;
					return;
				}
			}
		}
	}

	/**
	 * Looks only at "!", "&&", "||", "(" and ")", returning 1 to 5; any other token, "true" and
	 * "false" included, gives -1, which evalCondition treats as a failed parse.
	 */
	private int conditionIndex(String token)
	{
		for (int i = 1; i < 6; i++)
		{
			if (token.compareTo(conditionTokens[i]) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * 选择分支绘制
	 * @param g
	 */
	private void drawChoiceScreen(Graphics g) {
	    // The question frame fills the screen above a 54-pixel options box, and options use
	    // 15-pixel rows, so three fit. The first paint stores the last fitting row in scrollEnd;
	    // when every option fits it stays -1 and handleChoiceKey does not scroll.
	    int lines = countLines(questionText, 122);
	    // top is 54 pixels above the bottom, and a row r fits when top + 18 + 15r < top + 51, so
	    // rows 0 to 2 show at any screen height.
	    int top = screenHeight - 12 - 42;
	    GraphicsUtil.drawFrame(g, 0, 0, this.screenWidth, top);
	    g.setColor(255, 255, 255);
	    // The question is drawn in full at once by setting visibleChars to its whole length;
	    // charCount and visibleChars are restored afterwards so a dialog's reveal is left as it
	    // was.
	    int savedCount = charCount;
	    int savedVisible = visibleChars;
	    int pos = 0;
	    charCount = 0;
	    visibleChars = visibleLength(questionText);
	    for (int i = 0; i < lines; i++) {
	        pos = drawRichText(g, questionText, pos, 122, 5, 5 + i * 15);
	    }
	    visibleChars = savedVisible;
	    charCount = savedCount;

	    // 选项
	    int num = options.length;
	    int boxHeight = screenHeight - top;
	    GraphicsUtil.drawFrame(g, 0, top, this.screenWidth, boxHeight);
	    int barWidth = this.screenWidth - 6 - 2;
	    // The grey bar follows S3 relative to the first shown option.
	    int barY = top + 4 + (registers[3] - this.scrollStart) * 15;
	    g.setColor(153, 153, 153);
	    g.fillRect(4, barY, barWidth, 15);
	    g.setColor(255, 255, 255);
	    int k = this.scrollStart;
	    while (k < num) {
	        if (top + 5 + (k - this.scrollStart) * 15 + 13 < screenHeight - 3) {
	            // Options are numbered from 1 on screen while S3 counts from 0.
	            drawText(g, (k + 1) + "." + options[k], 5,
	                    top + 5 + (k - this.scrollStart) * 15, Graphics.TOP | Graphics.LEFT);
	            k++;
	            continue;
	        }
	        if (scrollEnd < 0) {
	            scrollEnd = k - 1;
	            return;
	        }
	        break;
	    }
	}

	/**
	 * 屏幕选择按钮绘制
	 */
	private void drawSelectList(Graphics g) {
	    if (choiceTexts == null && choiceTexts.length > 0) {
	        return;
	    }
	    int len = choiceTexts.length;
	    // Row 0 is the highlighted style and row 1 the normal one; element 0 is the border colour
	    // and element 1 the fill.
	    int[][] colors = {{8519680, 16777215}, {4079166, 10000536}};
	    int p = this.selectTop;
	    while (p < len) {
	        // A button row r fits when 24 + 23r < panelY; with panelY 164 that holds for rows 0 to
	        // 6.
	        if (3 + (p - this.selectTop) * 23 + 21 < panelY) {
	            int style;
	            if (registers[2] == p) {
	                style = 0;
	            } else {
	                style = 1;
	            }
	            int w;
	            int x;
	            if (markedItems[p]) {
	                // Marked buttons are 8 pixels wider to hold the dot, and every button is
	                // centred on the screen.
	                w = buttonWidth + 4 + 4 + 8;
	                x = (screenWidth - w) / 2;
	            } else {
	                w = buttonWidth + 4 + 4;
	                x = (screenWidth - w) / 2;
	            }
	            int y = 3 + (p - this.selectTop) * 23;
	            g.setColor(colors[style][1]);
	            g.fillRect(x, y, w, 21);
	            g.setColor(colors[style][0]);
	            g.drawRect(x, y, w, 21);
	            g.drawRect(x + 1, y + 1, w - 2, 19);
	            drawText(g, choiceTexts[p], screenWidth / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
	            if (markedItems[p]) {
	                g.setColor(255, 0, 0);
	                g.fillArc(x + 3, y + 4 + 2, 6, 6, 0, 360);
	            }
	            drawFrame(g);
	            g.setColor(defaultTextColor);
	            drawText(g, "\u8bf7\u9009\u62e9.", 5, panelY + 5, Graphics.TOP | Graphics.LEFT);
	            p++;
	            continue;
	        }
	        if (selectBottom < 0) {
	            // The last fitting row is recorded on the first paint that overflows;
	            // handleSelectKey scrolls only once this value is positive.
	            selectBottom = p - 1;
	            return;
	        }
	        break;
	    }
	}

	private static void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 绘制文本, 返回下一个未绘制字符的位置
	 */

	private int drawRichText(Graphics g, String s, int pos, int dstWidth, int x, int y) {
	    int runWidth = 0;
	    int lineWidth = 0;
	    int charStart = pos;
	    StringBuffer aWordBuffer = new StringBuffer();
	    StringBuffer aNumBuffer = new StringBuffer();

	    // Stops once the reveal count is reached or the line is dstWidth pixels wide; lineWidth
	    // covers the whole line, while runWidth covers only the text since the last colour change,
	    // which is how far x moves when that run is drawn.
	    while ((this.charCount < this.visibleChars) && (lineWidth < dstWidth)) {
	        charStart = pos;
	        char ch = s.charAt(pos);
	        // 转义符 $c, $n, $$, $"
	        if (ch == '$') {
	            pos++;
	            char ch1 = s.charAt(pos);
	            switch (ch1) {
	                case '"': // 绘制"字符
	                case '$': // 绘制$ 字符
	                    aWordBuffer.append(ch1);
	                    runWidth += charWidth(ch1);
	                    lineWidth += charWidth(ch1);
	                    charCount++;
	                    pos++;
	                    continue;

	                case 'c': // 字符串指定颜色
	                    // The pending run is drawn before the colour changes so it keeps the old
	                    // colour; every run is drawn black one pixel down and right first, giving
	                    // a shadow.
	                    if (aWordBuffer.length() > 0) {
	                        int j = g.getColor();
	                        g.setColor(0);
	                        drawText(g, aWordBuffer.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	                        g.setColor(j);
	                        drawText(g, aWordBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
	                        aWordBuffer.delete(0, aWordBuffer.length());
	                        x += runWidth;
	                        runWidth = 0;
	                    }
	                    aNumBuffer.delete(0, aNumBuffer.length());
	                    // pos skips 'c' and one following character, reads digits, then skips one
	                    // more, so the form is "$c" with a single character on each side of the
	                    // palette index, e.g. "$c(3)".
	                    pos += 2;
	                    for (char ch2 = s.charAt(pos);
	                            (ch2 >= '0') && (ch2 <= '9');
	                            ch2 = s.charAt(pos)) {
	                        aNumBuffer.append(ch2);
	                        pos++;
	                    }

	                    g.setColor(palette[Integer.parseInt(aNumBuffer.toString())]);
	                    pos++;
	                    continue;

	                case 'n': // NEWLINE
	                    if (aWordBuffer.length() > 0) {
	                        int j4 = g.getColor();
	                        g.setColor(0);
	                        drawText(g, aWordBuffer.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	                        g.setColor(j4);
	                        drawText(g, aWordBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
	                    }
	                    pos++;
	                    // Returns the position after "$n" so the caller's next call starts a new
	                    // line; escapes never add to charCount.
	                    return pos;

	                default:
	                    // pos stays on the letter after '$', so the next pass draws it as ordinary
	                    // text.
	                    continue;
	            }
	        }
	        // 非$的普通文本
	        aWordBuffer.append(ch);
	        runWidth += charWidth(ch);
	        lineWidth += charWidth(ch);
	        charCount++;
	        pos++;
	    }

	    if (aWordBuffer.length() > 0) {
	        // A run that reached 122 pixels gives back its last character to the next line: at 12
	        // pixels per CJK character the 11th makes 132, so it is removed and each line holds
	        // 10. Callers all pass dstWidth 122.
	        if (lineWidth >= 122) {
	            aWordBuffer.deleteCharAt(aWordBuffer.length() - 1);
	            pos = charStart;
	            charCount--;
	        }
	        int i = g.getColor();
	        g.setColor(0);
	        drawText(g, aWordBuffer.toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	        g.setColor(i);
	        drawText(g, aWordBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    return pos;
	}

	/**
	 * 主菜单绘制
	 */

	private void drawPauseMenu(Graphics g)	{
		int rows = visibleItems;
		if (menuItems.length < visibleItems)
		{
			rows = menuItems.length;
		}
		// Height is 13 * rows + 2 * (rows + 1) + 6, i.e. 83 for 5. With 5 items and visibleItems
		// 5 all fit, so menuBottom stays -1 and the menu never scrolls.
		int height = 13 * rows + 2 * (rows + 1) + 6;
		// Box width is the widest label plus 10 pixels, centred like the box height; the 15-pixel
		// bar follows menuSelection relative to menuTop.
		int width = maxNameWidth + 4 + 6;
		int x = (screenWidth - width) / 2;
		int y = (screenHeight - height) / 2;
		GraphicsUtil.drawFrame(g, x, y, width, height);
		int barWidth = maxNameWidth + 2;
		int barX = x + 4;
		int barY = y + 4 + (menuSelection - menuTop) * 15;
		g.setColor(10040064);
		g.fillRect(barX, barY, barWidth, 15);
		g.setColor(255, 255, 255);
		for (int row = 0; row < rows; row++)
		{
			drawText(g, menuItems[row + menuTop], screenWidth / 2, y + 5 + 15 * row, Graphics.TOP | Graphics.HCENTER);
		}

		if (menuTop + rows < menuItems.length && menuBottom < 0)
		{
			menuBottom = menuTop + rows - 1;
		}
	}

	/**
	 * 对话框绘制
	 */

	private void drawDialog(Graphics g) {
	    // The name box is drawn only when speakerName has a nonzero width, sized to the name plus
	    // 8 pixels, with the name in black one pixel offset under the white text.
	    int lenPanel = 0;
	    if (speakerName != null) {
	        lenPanel = textWidth(speakerName);
	    }
	    int w = lenPanel + 2 + 6;
	    g.setFont(GameCanvas.smallFont);

	    // 绘制标题栏
	    if (lenPanel > 0) {
	        GraphicsUtil.drawFrame(g, 0, boxTop, w, 21);
	        g.setColor(0);
	        drawText(g, speakerName, 5, boxTop + 5, Graphics.TOP | Graphics.LEFT);
	        g.setColor(255, 255, 255);
	        drawText(g, speakerName, 4, boxTop + 4, Graphics.TOP | Graphics.LEFT);
	    }
	    GraphicsUtil.drawFrame(g, 0, panelY, screenWidth, 44);
	    g.setColor(textColor);
	    int x = 0;
	    // charCount restarts on every paint, so both lines are redrawn from the start of
	    // dialogText up to visibleChars each frame.
	    charCount = 0;

	    for (int i = 0; i < 2; i++) {
	        if (dialogText != null) {
	            // Each call continues from where the previous line stopped, 15 pixels lower.
	            x = drawRichText(g, dialogText, x, 122, 5, panelY + 15 * i + 3);
	        }
	    }

	    // Characters remain after two lines, so the stop position is recorded for FIRE to
	    // continue from.
	    if (charCount < visibleChars) {
	        textOffset = x;
	        typing = true;
	        // The colour left on g is the one in effect at the cut, after any "$c" on the shown
	        // lines.
	        savedTextColor = g.getColor();
	    }
	}

	private void executeOp()	{
		// Opcodes with no case here (10-13, 18-20, 23) and 38 leave lineDone unset, so execution
		// stays on that line.
		switch (this.opcode) {
		case 0:
			opStart();
			return;

		case 1:
			opEnd();
			return;

		case 2:
			opProcStart();
			return;

		case 3:
			opReturn();
			return;

		case 4:
			opSetBgColor();
			return;

		case 5:
			opLoadSprite();
			return;

		case 6:
			opSetBackground();
			return;

		case 7:
			opShowSprite();
			return;

		case 8:
			opClearSprites();
			return;

		case 9:
			opRemoveSprite();
			return;

		case 14:
			this.opResetScene();
			return;

		case 15:
			this.opClearEffects();
			return;

		case 16:
			this.opResetAll();
			return;

		case 17:
			this.opTypeText();
			return;

		case 21:
			this.opStartSelect();
			return;

		case 22:
			this.opStartChoice();
			return;

		case 24:
			this.opAdd();
			return;

		case 25:
			this.opSubtract();
			return;

		case 26:
			this.opAssign();
			return;

		case 27:
			this.opToggleFlag();
			return;

		case 28:
			this.opGoto();
			return;

		case 29:
			this.opIfCondition();
			return;

		case 30:
			this.opEndIf();
			return;

		case 31:
			this.opWaitFrames();
			return;

		case 32:
			this.opPushCall();
			return;

		case 33:
			this.opPopCall();
			return;

		case 34:
			this.opAddChoice();
			return;

		case 35:
			this.opRemoveChoice();
			return;

		case 36:
			this.opEnableFlow();
			return;

		case 37:
			this.opDisableFlow();
			return;

		case 38:
			return;

		case 39:
			this.opStartShake();
			return;

		case 40:
			this.opStopShake();
			return;

		case 41:
			this.opSetTimer();
			return;

		case 42:
			this.opStopTimer();
			return;

		case 43:
			this.opEndGame();
			return;

		case 44:
			this.opQuit();
			break;

		default:
			break;
		}
	}

	/**
	 * 根据lineIndex读取当前行的内容
	 */

	private void fetchLine()	{
		// procedureIndex -1 reads the main body; otherwise it reads that entry of procedures.
		// lineIndex is advanced after the read, so it already points at the next line
		// while the current one runs. opPushCall saves that value as the return point, and
		// saveGame stores lineIndex - 1 so a load re-runs the current line.
		if (procedureIndex == -1)
		{
			// Reading past the last line throws, so the main body must stop at "END" or "E" and
			// each procedure must leave through "PE" or "RE".
			currentLine = (String)scriptLines.elementAt(lineIndex);
			lineIndex++;
			return;
		} else
		{
			currentLine = (String)procedures[procedureIndex].elementAt(lineIndex);
			lineIndex++;
			return;
		}
	}

	/**
	 * Accepts "1", "0" and "B<n>"; every other token, "true" included, gives false.
	 */
	private boolean evalBoolean(String s) {
	    if (s.compareTo("1") == 0) {
	        return true;
	    }
	    if (s.compareTo("0") == 0) {
	        return false;
	    }

	    // 当前操作数是变量
	    int i = s.length();
	    if (i > 1) {
	        char c = s.charAt(0);
	        if (c == 'B') {
	        	String s2 = s.substring(1);
	            // 获得变量下标
	        	i = Integer.parseInt(s2);
	            return this.flags[i];
	        }

	        // 不能识别的表达式
	    }

	    return false;
	}

	/**
	 * A pair of value operands such as "I0>=3" compares numerically with =, <>, <, <=, > or >=; a
	 * pair of boolean operands allows only "=", and a mixed pair or unknown operator gives false.
	 * "1" and "0" take the numeric path because they are integers.
	 */
	private boolean compareValues(String s, String s1, String s2)	{
		if (isValueToken(s) && isValueToken(s2))
		{
			int i = evalInt(s);
			int k = evalInt(s2);
			if (s1.compareTo("=") == 0)
			{
				if (i == k)
				{
					return true;
				} else
				{
					return false;
				}
			}
			if (s1.compareTo("<>") == 0)
			{
				if (i != k)
				{
					return true;
				} else
				{
					return false;
				}
			}
			if (s1.compareTo("<") == 0)
			{
				if (i < k)
				{
					return true;
				} else
				{
					return false;
				}
			}
			if (s1.compareTo("<=") == 0)
			{
				if (i <= k)
				{
					return true;
				} else
				{
					return false;
				}
			}
			if (s1.compareTo(">") == 0)
			{
				if (i > k)
				{
					return true;
				} else
				{
					return false;
				}
			}
			if (s1.compareTo(">=") == 0)
			{
				if (i >= k)
				{
					return true;
				} else
				{
					return false;
				}
			} else
			{
				return false;
			}
		}
		if (isBoolToken(s) && isBoolToken(s2))
		{
			boolean flag = evalBoolean(s);
			boolean flag1 = evalBoolean(s2);
			if (s1.compareTo("=") == 0)
			{
				if (flag == flag1)
				{
					return true;
				} else
				{
					return false;
				}
			} else
			{
				return false;
			}
		} else
		{
			return false;
		}
	}

	/**
	 * Estimates rows as total pixel width / line_width + 1 with escapes skipped, e.g. 300 pixels
	 * at width 122 give 2 + 1 = 3 rows, and exactly 244 pixels give 3 rows as well.
	 */
	private int countLines(String s, int line_width) {
	    int len = 0;
	    int line_num = 0;
	    for (int i = 0; i < s.length(); i++) {
	        char c = s.charAt(i);
	        if (c == '$') {
	            i++;
	            char c1 = s.charAt(i);
	            switch (c1) {
	                case 'p': // 字号和颜色的转义符
	                case 'c':
	                    i += 2;
	                    for (char c2 = s.charAt(i); (c2 >= '0') && (c2 <= '9');
	                            c2 = s.charAt(i)) {
	                        i++;
	                    }

	                    break;

	                case '$': // "$"或'$'
	                case '"':
	                    len += charWidth(c1);
	                    break;
	            }
	        } else {
	            len += charWidth(c);

	        }
	    }

	    line_num = len / line_width + 1;

	    return line_num;
	}

	/**
	 * Prefixes select the source: "I" variables, "S" registers, "K" keyCodes and "%" counters; an
	 * unknown prefix or a single non-digit character gives 0. Indexes are not range-checked.
	 */
	private int evalInt(String token)	{
		if (isInteger(token))
		{
			return Integer.parseInt(token);
		}
		// 当前操作数是变量
		int len = token.length();
		if (len > 1)
		{
			char c = token.charAt(0);
			if (c == 'I')
			{
				String tmp = token.substring(1);
				return variables[Integer.parseInt(tmp)];
			}
			if (c == 'S')
			{
				String tmp = token.substring(1);
				return registers[Integer.parseInt(tmp)];
			}
			if (c == 'K')
			{
				String tmp = token.substring(1);
				return keyCodes[Integer.parseInt(tmp)];
			}
			if (c == '%') {
			    String s = token.substring(1);
			    return this.counters[Integer.parseInt(s)];
			  }
			return 0;
		} else
		{
			// 空串或错误的数字串
			return 0;
		}
	}

	/**
	 * Comparisons are evaluated at once into 7 or 8, operators become codes 1 to 5, and 6 closes
	 * the input; valueStack starts with 6, truth values shift directly and operators consult
	 * parseTable. Success leaves exactly 6, result, 6: with I0 = 5 and B1 clear, "I0>3&&B1=1"
	 * becomes input 7 2 8 6, the && reduces to 8, and the result is false.
	 */
	private boolean evalCondition(String s) {
	    if (s != null) {
	        Vector inputStack = new Vector();
	        this.valueStack.removeAllElements();
	        this.valueStack.addElement(new Integer(6));
	        this.tokenPos = 0;
	        for (String token = nextToken(s); token != null;
	                token = nextToken(s)) {
	            if (isValueToken(token)) {
	                // An operand takes the next two tokens as operator and right side, so every
	                // comparison must be complete; a bare "B1" would take the following "&&" as
	                // its operator.
	                if (compareValues(token, nextToken(s), nextToken(s))) {
	                    inputStack.addElement(new Integer(7));
	                } else {
	                    inputStack.addElement(new Integer(8));
	                }
	            } else if (isBoolToken(token)) {
	                if (compareValues(token, nextToken(s), nextToken(s))) {
	                    inputStack.addElement(new Integer(7));
	                } else {
	                    inputStack.addElement(new Integer(8));
	                }
	            } else {
	                // Operators map to 1..5 ("!", "&&", "||", "(", ")"); any other token gives -1,
	                // which fails the parse.
	                int j = conditionIndex(token);
	                inputStack.addElement(new Integer(j));
	            }
	        }

	        inputStack.addElement(new Integer(6));
	        while (inputStack.size() > 0) {
	            int k = lastStateOnStack(this.valueStack);
	            int j1 = ((Integer) (inputStack.elementAt(0))).intValue();
	            if ((j1 != 7) && (j1 != 8)) {
	                if ((k >= 0) && (j1 >= 0)) {
	                    switch (parseTable[k][j1]) {
	                        case 0:
	                            if (!reduceStack()) {
	                                return false;
	                            }
	                            continue;

	                        case 1:
	                        case 2:
	                            inputStack.removeElementAt(0);
	                            this.valueStack.addElement(new Integer(j1));
	                            continue;

	                        case 3:
	                            return false;

	                        default:
	                            continue;
	                    }
	                }
	                return false;
	            }
	            inputStack.removeElementAt(0);
	            this.valueStack.addElement(new Integer(j1));
	        }

	        if (this.valueStack.size() == 3) {
	            if (((Integer) this.valueStack.elementAt(1)).intValue() == 7) {
	                return true;
	            }
	            if (((Integer) this.valueStack.elementAt(1)).intValue() == 8) {
	                return false;
	            }
	            return false;
	        }
	        return false;
	    }
	    return false;
	}

	/**
	 * Skips blanks, returns null at '\r', and returns = ( ) [ ] ! " and the forms of < > & | as
	 * operator tokens; anything else is read as a word up to the next delimiter. '-' is no
	 * delimiter, so "-1" and "I0-1" are single words.
	 */
	private String nextToken(String s) {
	    StringBuffer sb = new StringBuffer();
	    // 去掉空白字符
	    while (s.charAt(this.tokenPos) == ' '
	            || s.charAt(this.tokenPos) == '\t') {
	        this.tokenPos++;
	    }
	    // 下面是操作符
	    switch (s.charAt(this.tokenPos)) {
	        case '\r':
	            return null;

	        case '=':
	            this.tokenPos++;
	            sb.append('=');
	            break;
	        case '(':
	            this.tokenPos++;
	            sb.append('(');
	            break;
	        case ')':
	            this.tokenPos++;
	            sb.append(')');
	            break;
	        case '[':
	            this.tokenPos++;
	            sb.append('[');
	            break;
	        case ']':
	            this.tokenPos++;
	            sb.append(']');
	            break;
	        case '!':
	            this.tokenPos++;
	            sb.append('!');
	            break;
	        case '"':
	            this.tokenPos++;
	            sb.append('"');
	            break;

	        case '<': // '<', '<=' or '<>'
	            this.tokenPos++;
	            if (s.charAt(this.tokenPos) == '=') {
	                this.tokenPos++;
	                sb.append("<=");
	            } else if (s.charAt(this.tokenPos) == '>') {
	                this.tokenPos++;
	                sb.append("<>");
	            } else {
	                sb.append('<');
	            }
	            break;
	        case '>': // '>' or '>='
	            this.tokenPos++;
	            if (s.charAt(this.tokenPos) == '=') {
	                this.tokenPos++;
	                sb.append(">=");
	            } else {
	                sb.append('>');
	            }
	            break;

	        case '&': // '&' or '&&'
	            this.tokenPos++;
	            if (s.charAt(this.tokenPos) == '&') {
	                this.tokenPos++;
	                sb.append("&&");
	            } else {
	                sb.append('&');
	            }
	            break;

	        case '|': // '|' or '||'
	            this.tokenPos++;
	            if (s.charAt(this.tokenPos) == '|') {
	                this.tokenPos++;
	                sb.append("||");
	            } else {
	                sb.append('|');
	            }

	            break;
	    }

	    if (sb.length() > 0) {
	        // 找到操作符
	        return sb.toString();
	    }

	    sb.delete(0, sb.length());

	    // 读取所有非分隔符字符
	    while ((s.charAt(this.tokenPos) != ' ') && (s.charAt(this.tokenPos) != '\t') &&
	           (s.charAt(this.tokenPos) != '>') && (s.charAt(this.tokenPos) != '<') &&
	           (s.charAt(this.tokenPos) != '=') && (s.charAt(this.tokenPos) != '"') &&
	           (s.charAt(this.tokenPos) != '[') && (s.charAt(this.tokenPos) != ']') &&
	           (s.charAt(this.tokenPos) != '(') && (s.charAt(this.tokenPos) != ')') &&
	           (s.charAt(this.tokenPos) != '!') && (s.charAt(this.tokenPos) != '&') &&
	           (s.charAt(this.tokenPos) != '|') &&
	            (s.charAt(this.tokenPos) != '\r')) {
	        sb.append(s.charAt(this.tokenPos));
	        this.tokenPos++;
	    }

	    return sb.toString();
	}

	/**
	 * Counts what drawRichText reveals: each ordinary character and each "$$" or "$\"" counts 1,
	 * while "$c" or "$p" groups and "$n" count 0, so "Hi$c(3)!" counts 3.
	 */
	private static int visibleLength(String s) {
	    if (s == null) {
	        return 0;
	    } else {
	        int len = 0;
	        // 计算去掉转义符后的文本长度

	        for (int i = 0; i < s.length(); i++) {
	            char c = s.charAt(i);
	            if (c == '$') {
	                i++;
	                char ch = s.charAt(i);
	                switch (ch) {
	                    case 'c': // 颜色定义符
	                    case 'p': // 字号定义符
	                        i += 2;
	                        for (char ch1 = s.charAt(i); (ch1 >= '0') && (ch1 <= '9');
	                                ch1 = s.charAt(i)) {
	                            i++;
	                        }

	                        break;

	                    case '$': // $$
	                    case '"': // $"
	                        len++;
	                        break;
	                }
	            } else {
	                // 普通字符
	                len++;
	            }
	        }

	        return len;
	    }
	}

	private void parseHeader() {
	    this.tokenPos = 0;

	    int palette_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int rect_n0 = Integer.parseInt(nextToken(((String) scriptLines.elementAt(0))));
	    int hitBox_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int sprite_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int var_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int bool_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int str_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int button_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int list_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    int proc_n0 = Integer.parseInt(nextToken((String)
	        scriptLines.elementAt(0)));
	    // The count line is removed first so that every later step looks at element 0 only.
	    scriptLines.removeElementAt(0);

	    if (palette_n0 > 0) {
	        palette = new int[palette_n0];
	    }
	    if (rect_n0 > 0) {
	        menuRects = new int[rect_n0][5];
	    }
	    if (hitBox_n0 > 0) {
	        hitBoxes = new int[hitBox_n0][4];
	    }
	    if (sprite_n0 > 0) {
	        sprites = new Sprite[sprite_n0];
	    }
	    for (int j = 0; j < sprite_n0; j++) {
	        sprites[j] = null;
	    }
	    if (var_n0 > 0) {
	        variables = new int[var_n0];
	    }
	    if (bool_n0 > 0) {
	        flags = new boolean[bool_n0];
	    }
	    if (str_n0 > 0) {
	        stringPool = new String[str_n0];
	    }
	    if (button_n0 > 0) {
	        choiceButtons = new String[button_n0][3];
	    }
	    if (list_n0 > 0) {
	        choiceLists = new Vector[list_n0];
	    }

	    // Every list and procedure gets its own empty Vector, so later lines can append to any of
	    // them.
	    for (int i = 0; i < list_n0; i++) {
	        choiceLists[i] = new Vector();
	    }
	    if (proc_n0 > 0) {
	        procedures = new Vector[proc_n0];
	    }
	    for (int j = 0; j < proc_n0; j++) {
	        procedures[j] = new Vector();
	    }

	    int btIndex = 0;
	    int strIndex = 0;
	    int procCount = 0;
	    while (scriptLines.size() > 0) {
	        String line = (String) scriptLines.elementAt(0);
	        if (line.charAt(0) != '#') {
	            System.gc();
	            return;
	        }

	        // The second character picks the table; a line with any other letter is removed
	        // without effect.
	        switch (line.charAt(1)) {
	            case 'B': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                for (int l1 = 0; l1 < bool_n0; l1++) {
	                    String temp = nextToken((String)scriptLines.elementAt(0));
	                    // Only a value starting with '1' sets a flag, so "#B 1 0 1" sets flags 0
	                    // and 2 and clears flag 1.
	                    if (temp.charAt(0) == '1') {
	                        flags[l1] = true;
	                    } else {
	                        flags[l1] = false;
	                    }
	                }
	                break;
	            }

	            case 'C': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                for (int l2 = 0; l2 < palette_n0; l2++) {
	                	// The three components are shifted into 0xRRGGBB, so "255 128 0" gives
	                	// 0xFF8000.
	                	int red = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)))<<16;
	                	int green = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)))<<8;
	                	int blue = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    palette[l2] = red + green + blue;
	                }
	                break;
	            }

	            case 'I': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                for (int i2 = 0; i2 < var_n0; i2++) {
	                    variables[i2] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                }
	                break;
	            }

	            case 'M': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                for (int k3 = 0; k3 < rect_n0; k3++) {
	                    menuRects[k3][0] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    int k5 = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    menuRects[k3][1] = keyCodes[k5];
	                    k5 = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    menuRects[k3][2] = keyCodes[k5];
	                    k5 = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    menuRects[k3][3] = keyCodes[k5];
	                    String temp = nextToken((String)scriptLines.elementAt(0));
	                    if (temp.charAt(0) == '-') {
	                        menuRects[k3][4] = -1;

	                    } else {
	                    	k5 = Integer.parseInt(temp);
	                    	menuRects[k3][4] = keyCodes[k5];
	                    }
	                }
	                break;
	            }

	            case 'O': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                // Strings given as pool numbers need their "#S" lines earlier in the header,
	                // since stringPool is filled in header order.
	                choiceButtons[btIndex][0] = readString((String) scriptLines.elementAt(0));
	                choiceButtons[btIndex][1] = readString((String) scriptLines.elementAt(0));
	                choiceButtons[btIndex][2] = readString((String) scriptLines.elementAt(0));
	                btIndex++;
	                break;
	            }

	            case 'P': {
	                // The "#PS..." line itself is stored without its '#', followed by every line
	                // up to the next '#' line.
	                procedures[procCount].addElement(line.substring(1));
	                scriptLines.removeElementAt(0);
	                String procLine;
	                for (procLine = (String) scriptLines.elementAt(0); procLine.charAt(0) != '#';
	                        procLine = (String) scriptLines.elementAt(0)) {
	                    procedures[procCount].addElement(procLine);
	                    scriptLines.removeElementAt(0);
	                }
	                // Only "#PE" closes the procedure and advances procCount. The closing '#'
	                // line, whatever it is, is then removed below without being parsed.
	                if (procLine.charAt(1) == 'P' &&
	                        procLine.charAt(2) == 'E') {
	                    procedures[procCount].addElement(procLine.substring(1));
	                    procCount++;
	                }
	                break;
	            }

	            case 'R': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                for (int j3 = 0; j3 < hitBox_n0; j3++) {
	                    hitBoxes[j3][0] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    hitBoxes[j3][1] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    hitBoxes[j3][2] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    hitBoxes[j3][3] = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                }
	                break;
	            }

	            case 'S': {
	                tokenPos = 0;
	                nextToken((String)scriptLines.elementAt(0));
	                // Each "#S" line fills the next pool entry, so a string's pool number is its
	                // order among the "#S" lines.
	                stringPool[strIndex] = readString((String) scriptLines.elementAt(0));
	                strIndex++;
	                break;
	            }

	            case 'T': {
	                tokenPos = 0;
	                if (line.charAt(2) == 'C') {
	                    nextToken((String)scriptLines.elementAt(0));
	                    int red = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    red <<= 16;
	                    int green = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    green <<= 8;
	                    int blue = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    // "#TC" sets both the current and the default text colour; "#TS" below
	                    // sets the reveal speed.
	                    textColor = defaultTextColor = red + green + blue;
	                    break;
	                }
	                if (line.charAt(2) == 'S') {
	                    nextToken((String)scriptLines.elementAt(0));
	                    textSpeed = Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                    break;
	                }
	                if (line.charAt(2) == 'L') {
	                    nextToken((String)scriptLines.elementAt(0));
	                    Integer.parseInt(nextToken((String)scriptLines.elementAt(0)));
	                }
	                break;
	            }

	            default:
	                break;
	        }
	        scriptLines.removeElementAt(0);
	    }
	}

	/**
	 * 读取string, 可以读取直接string和字符串池中的string
	 */

	private String readString(String script) {
	    // An integer token returns that pool entry, or null with the cursor restored when it is
	    // out of range. Otherwise a quoted string is read, with '$' kept together with the next
	    // character so "$\"" does not end it and drawRichText later sees the escape. Anything
	    // else, or a missing closing quote, gives null and restores the cursor.
	    StringBuffer sb = new StringBuffer();
	    int i = script.length();
	    boolean isEscaped = false;
	    int i1 = tokenPos;

	    String token = nextToken(script);
	    if (isInteger(token)) {
	        int stringID = Integer.parseInt(token);
	        if ((stringID >= 0) && (stringID < this.stringPool.length)) {
	            return this.stringPool[stringID];
	        }
	        this.tokenPos = i1;
	        return null;
	    }

	    this.tokenPos = i1;
	    // 去掉空白字符
	    while ((script.charAt(this.tokenPos) == ' ') ||
	           (script.charAt(this.tokenPos) == '\t')) {
	        this.tokenPos++;
	    }

	    // 判断是否是字符串
	    if (script.charAt(this.tokenPos) == '\"') { // 读取字符串
	        for (int j = this.tokenPos + 1; j < i; j++) {
	            if (isEscaped) {
	                isEscaped = false;
	                sb.append(script.charAt(j));
	            } else {
	                if (script.charAt(j) == '\"') {
	                    this.tokenPos = j + 1;
	                    return sb.toString();
	                }

	                if (script.charAt(j) == '$') {
	                    isEscaped = true;
	                    sb.append(script.charAt(j));
	                } else {
	                    sb.append(script.charAt(j));
	                }
	            }
	        }

	        this.tokenPos = i1;
	        return null;
	    }
	    this.tokenPos = i1;
	    return null;
	}

	/**
	 * Finds the topmost code 0 to 6, skipping truth values 7 and 8, so parseTable is indexed by
	 * the last operator pushed; an empty stack gives -1.
	 */
	private static int lastStateOnStack(Vector vector) {
	    for (int i = vector.size() - 1; i >= 0; i--) { // 从栈顶查找第一个状态
	        int j = ((Integer) vector.elementAt(i)).intValue();
	        if ((j >= 0) && (j <= 6)) { // 是状态
	            return j;
	        }
	    }
	    return -1;
	}

	/**
	 * Any token of two or more characters starting with 'B' counts, without checking what follows.
	 */
	private static boolean isBoolToken(String token) {
	  if ((token.compareTo("1") == 0) || (token.compareTo("0") == 0)) {
	    return true;
	  }
	  // 当前操作数是变量
	  int len = token.length();
	  if (len > 1) {
	    char ch = token.charAt(0);
	    if (ch == 'B') {
	      return true;
	    }
	    // 不能识别的表达式

	  }
	  return false;
	}

	/**
	 * "1" and "0" count as values too, which is why compareValues tries the numeric path first.
	 */
	private boolean isValueToken(String token)	{
		if (isInteger(token))
		{
			return true;
		}
		// 当前操作数是变量
		int len = token.length();
		if (len > 1)
		{
			char ch = token.charAt(0);
			if ((ch == 'I') || (ch == 'S') || (ch == 'K') || (ch == '%'))
			{
				return true;
			}
			// 不能识别的表达式

		}
		return false;
	}

	/**
	 * Accepts an optional leading '-' followed only by digits, e.g. "-12"; null, "" and "-" alone
	 * are rejected.
	 */
	private static boolean isInteger(String token)	{
		if (token == null)
		{
			return false;
		}
		// 确定串中的数字范围
		int start = 0;
		int len = token.length();
		if (len <= 0)
		{
			return false;
		}
		if (len > 1 && token.charAt(0) == '-')
		{
			start++;
		}
		// 检查操作数是否是数字
		for (int i = start; i < len; i++)
		{
			if (token.charAt(i) < '0' || token.charAt(i) > '9')
			{
				return false;
			}
		}

		// 字符串中表示的是整数
		return true;
	}

	/**
	 * 按键处理, 按键值取自lastKey
	 */
	public final void onKeyPressed(int keyCode)	{
		// Key -6 opens the pause menu, on its first item, only when flowReady is set and a handler
		// is waiting; otherwise the key goes to the handler of the current opcode. Exceptions are
		// printed and dropped so they do not reach the caller.
		try {
			int j = lastKey;
			if (state == 1)
			{
				if (flowReady && waiting && keyCode == -6)
				{
					state = 4;
					menuSelection = 0;
					menuTop = 0;
					menuBottom = -1;
					return;
				}
				switch (this.opcode) {
				case 17:
					handleDialogKey(j);
					return;

				case 21:
					handleSelectKey(j);
					return;

				case 22:
					handleChoiceKey(j);
					return;
				}
			} else if (state == 4)
			{
				handlePauseMenuKey(j);
				return;
			}
		} catch (Exception exception) {
			System.out.println("keyPressed " + exception);
			return;
		}
	}

	public final void onKeyReleased()
	{
	}

	private void handleChoiceKey(int j)
	{
		// UP and DOWN move the highlight within 0..n-1; the window slides only once scrollEnd is
		// known and positive. FIRE advances with the highlighted index left in S3.
		int k = options.length;
		switch (j) {
		case Canvas.UP:
			if (registers[3] > 0)
			{
				registers[3]--;
			}
			if (scrollEnd <= 0)
			{
				return;
			}
			if (registers[3] < scrollStart)
			{
				if (scrollStart > 0)
				{
					scrollStart--;
					scrollEnd--;
				}
				return;
			}
			break;

		case Canvas.DOWN:
			if (registers[3] < k - 1)
			{
				registers[3]++;
			}
			if (scrollEnd <= 0)
			{
				return;
			}
			if (registers[3] > scrollEnd)
			{
				if (scrollEnd < k - 1)
				{
					scrollStart++;
					scrollEnd++;
				}
				return;
			}
			break;

		case Canvas.FIRE:
			lineDone = true;
			return;

		case -7:
			// Without the "C" form, key -7 is ignored and the choice can only be confirmed.
			if (selectionMode)
			{
				registers[3] = -1;
				lineDone = true;
			}
			break;
		}
	}

	private void handleSelectKey(int j)
	{
		if (choiceTexts == null)
		{
			return;
		}
		// Same scrolling rule as handleChoiceKey. Key -7 always cancels with S2 = -1.
		int k = choiceTexts.length;
		switch (j) {
		case Canvas.UP:
			if (registers[2] > 0)
			{
				registers[2]--;
			}
			if (selectBottom <= 0)
			{
				return;
			}
			if (registers[2] < selectTop)
			{
				if (selectTop > 0)
				{
					selectTop--;
					selectBottom--;
				}
				return;
			}
			break;

		case Canvas.DOWN:
			if (registers[2] < k - 1)
			{
				registers[2]++;
			}
			if (selectBottom <= 0)
			{
				return;
			}
			if (registers[2] > selectBottom)
			{
				if (selectBottom < k - 1)
				{
					selectTop++;
					selectBottom++;
				}
				return;
			}
			break;

		case Canvas.FIRE:
			int i = registers[2];
			registers[2] = itemIndexes[i];
			lineDone = true;
			return;

		case -7:
			registers[2] = -1;
			lineDone = true;
			break;
		}
	}

	private void handleDialogKey(int j)	{
		// During overflow, FIRE drops the part already shown (up to textOffset from drawDialog)
		// and restarts the reveal at the first hidden character. It also restores the color in
		// effect at the cut. Once the text is complete, FIRE advances the script.
		if (j != Canvas.FIRE)
		{
			return;
		}
		if (this.typing)
		{
			visibleChars = 0;
			dialogText = dialogText.substring(textOffset);
			textColor = savedTextColor;
			this.typing = false;
			waiting = false;
		} else if (this.textFinished) {
			lineDone = true;
		}
	}

	/**
	 * -7 returns to the script and -6 or FIRE runs the highlighted item; UP and DOWN stay within
	 * the labels and scroll only while menuBottom is positive.
	 */
	private void handlePauseMenuKey(int j)	{
		int k = menuItems.length;
		switch (j) {
		case Canvas.UP:
			if (menuSelection > 0)
			{
				menuSelection--;
			}
			if (menuBottom <= 0)
			{
				return;
			}
			if (menuSelection < menuTop)
			{
				if (menuTop > 0)
				{
					menuTop--;
					menuBottom--;
				}
				return;
			}
			break;

		case Canvas.DOWN:
			if (menuSelection < k - 1)
			{
				menuSelection++;
			}
			if (menuBottom <= 0)
			{
				return;
			}
			if (menuSelection > menuBottom)
			{
				if (menuBottom < k - 1)
				{
					menuTop++;
					menuBottom++;
				}
				return;
			}
			break;

		case -7:
			state = 1;
			break;

		case -6:
		case Canvas.FIRE:		
			handleMenuAction(menuSelection);			
			return;
		}
	}

	/**
	 * Runs on a new thread and returns at once. When the saved script name differs, or no script
	 * is loaded, the executor is reset and that script is loaded; for the same script state
	 * becomes 0 so update stops while fields are restored. Array lengths come from the current
	 * header, so a save fits only the script it came from; a complete read ends in state 1.
	 */
	public final void loadGame()
	{
		Thread thread = new Thread(){

			public final void run()
			{
				try
				{
	                // Reads record 1 of store "judge"; fields must be read in exactly the order
	                // saveGame writes them. A missing store or any read error is dropped
	                // silently, and state keeps whatever value it had reached.
	                RecordStore rs = RecordStore.openRecordStore("judge", false);
	                byte temp[] = rs.getRecord(1);
	                rs.closeRecordStore();
	                ByteArrayInputStream bais = new ByteArrayInputStream(temp);
	                DataInputStream dis = new DataInputStream(bais);
	                String temp_scriptName = dis.readUTF();
	                if(scriptName!=null) {
		                if(temp_scriptName.compareTo(scriptName)!=0) {
		                	reset();
		                	loadScript(temp_scriptName);
		                }else {
		                	//同样的脚本
		                	state = 0;
		                }
	                }else {
	                	 reset();
	                	 loadScript(temp_scriptName);
	                }

	                lineDone = true;
	                // The saved value is the current line itself; state 1 with lineDone fetches
	                // it again.
	                procedureIndex = dis.readInt();
	                lineIndex = dis.readInt();
	                int i = dis.readInt();
	                callStack.removeAllElements();
	                int aiTmp[] = null;
	                for(int i1 = 0; i1 < i; i1++)
	                {
	                    aiTmp = new int[2];
	                    aiTmp[0] = dis.readInt();
	                    aiTmp[1] = dis.readInt();
	                    callStack.addElement(aiTmp);
	                }

	                registers[0] = dis.readInt();
	                registers[1] = dis.readInt();
	                registers[2] = dis.readInt();
	                registers[3] = dis.readInt();
	                registers[4] = dis.readInt();
	                registers[5] = dis.readInt();
	                registers[6] = dis.readInt();
	                
	                // Every image is released first; each slot record is then "$" for empty or a
	                // file name plus offset and size, rebuilt with addSpriteAt.
	                clearSprites();

	                int sprite_n0 = 0;
	                int spIndex = 0;
	                if(sprites!=null) {

		                sprite_n0 = sprites.length;
		                for(spIndex = 0; spIndex < sprite_n0; spIndex++)
		                {
		                	String temp2 = dis.readUTF();
		                    if(temp2.compareTo("$")==0)
		                    {
		                        sprites[spIndex] = null;
		                    }
		                   else
		                   {
		                       int j = dis.readInt();
		                       int j1 = dis.readInt();
		                       int j2 = dis.readInt();
		                       int j3 = dis.readInt();
		                       addSpriteAt(spIndex, temp2, j, j1, j2, j3);
		                   }
		                }
	                }

	                backgroundIndex = dis.readInt();
	                // The backdrop is restored only when its slot was loaded back above.
	                if(backgroundIndex>=0&&sprites!=null&&sprites[backgroundIndex]!=null) {
		                background = sprites[backgroundIndex];
	                }else {
		                background = null;
	                }

	                bgColor = dis.readInt();

	                int spriteSlot_n0 = dis.readInt();

	                spriteSlots.removeAllElements();
	                for(int i2 = 0; i2 < spriteSlot_n0; i2++)
	                {
	                    int j4 = dis.readInt();
	                    spriteSlots.addElement(new Integer(j4));
	                }

	                int effectNum = dis.readInt();
	                effects.removeAllElements();
	                for(int k1 = 0; k1 < effectNum; k1++)
	                {
	                    int k2 = dis.readInt();
	                    effects.addElement(new Integer(k2));
	                }
	                int i_len;
	                if(counters!=null) {
		                i_len = counters.length;
		                int k3;
		                for(k3 = 0; k3 < i_len; k3++)
		                {
		                    counters[k3] = dis.readInt();
		                }
	                }
	                if(variables!=null) {
	                	 i_len = variables.length;
	                    int l3;
	                    for(l3 = 0; l3 < i_len; l3++)
	                    {
	                        variables[l3] = dis.readInt();
	                    }
	                }
	                if(flags!=null) {
	                	 i_len = flags.length;
	                    int i3;
	                    for(i3 = 0; i3 < i_len; i3++)
	                    {
	                        flags[i3] = dis.readBoolean();
	                    }
	                }
	                if(choiceLists!=null) {
		                int j_len = choiceLists.length;
		                int j3;
		                for(j3 = 0; j3 < j_len; j3++)
		                {
		                    choiceLists[j3].removeAllElements();
		                    int i4 = dis.readInt();
		                    int j4 = 0;
		                    for(j4 = 0; j4 < i4; j4++)
		                    {
		                        int i5 = dis.readInt();
		                        choiceLists[j3].addElement(new Integer(i5));
		                    }
		                }
	                }
	                timerStart = dis.readInt();
	                timerLoops = dis.readInt();
	                dis.close();
	                bais.close();
	                state = 1;
				}
				catch(RecordStoreNotFoundException recordstorenotfoundexception)
				{
				}
				catch(Exception exception)
				{
				}
			}
		};
		thread.start();
	}

	/**
	 * sprites must already be sized by the header; loading is raised while the image is created so
	 * paint skips that frame.
	 */
	private void addSpriteAt(int index, String name, int offsetX, int offsetY, int width, int height)	{
		loading  = true;

		if(sprites[index]!=null) {
			sprites[index] = null;
		}
		sprites[index] = new Sprite(this, name, offsetX, offsetY, width, height);

		loading  = false;
	}

	/**
	 * Like addSpriteAt, but the Sprite takes offset 0, 0 and the image's own size.
	 */
	private void addSprite(int index, String name)	{
		loading = true;
		if(sprites[index]!=null) {
			sprites[index] = null;
		}
		sprites[index] = new Sprite(this, name);
		loading = false;
	}

	/**
	 * Resource format: two bytes of big-endian length followed by that many bytes of
	 * '\n'-separated lines, e.g. length bytes 1 and 44 give 300. Lines keep their '\r', which the
	 * tokenizer needs, and bytes after the last '\n' do not become a line. Lines are appended, so
	 * scriptLines must be empty beforehand, as after construction or reset.
	 */
	private void loadScript(String scriptPath) {
	    this.scriptName = scriptPath;
	    this.state = 0;

	    try {
	        InputStream is = this.getClass().getResourceAsStream(this.scriptName);

	        short length_data = 0;

			int a = is.read();
			int b = is.read();
			length_data = (short) (a * 256 + b);
			byte abyte0[] = new byte[length_data];

			// A stream may return fewer bytes than asked for, so reading goes on until the buffer
			// is full or the stream ends.
			for (int got = 0, n; got < length_data && (n = is.read(abyte0, got, length_data - got)) > 0; got += n) {
			}
			is.close();
			System.gc();

			int lineStart = 0;
			int lineLength = 0;// 行长度
			for (int i = 0; i < abyte0.length; i++) {
				// Progress is (i * 100 + 1) / length percent, so byte 200 of 400 shows 50.
				this.loadProgress = (i * 100 + 1) / abyte0.length;
				if (this.loadProgress >= 100) {
					this.loadProgress = 100;
				}

				char c = (char) abyte0[i];
				if (c == '\n') { // 是换行符
					byte aLineData[] = new byte[lineLength];
					for (int j = 0; j < lineLength; j++) {
						aLineData[j] = abyte0[j + lineStart];
					}

					// Each line is decoded on its own; a '\n' byte never occurs inside a multibyte
					// UTF-8 sequence, so splitting on it keeps characters intact.
					String newLine = new String(aLineData, "UTF-8");
					this.scriptLines.addElement(newLine);
					lineStart = i + 1;
					lineLength = 0;
				} else {
					lineLength++;
				}
			}

			System.gc();
			parseHeader();
		} catch (Exception e) {
			// A missing resource or a malformed header ends the script (state 5) instead of
			// running an empty or half-parsed one.
			System.out.println("loadScript " + scriptPath + ": " + e);
			this.state = 5;
		}
	}

	/**
	 * Starts loading on a new thread and returns at once while paint and update keep running. It
	 * does not call reset, so scriptLines must be empty when it is called.
	 */
	public final void startScript(final String scriptName)	{
		Thread   thread= new Thread() {
			final ScriptExecutor owner;
			private final String name;
			public final void run()
			{
				// loadScript sets state 0 so paint shows progress; state 1 then starts execution
				// unless loading failed.
				owner.loadScript(name);
				if (owner.state == 0) {
					owner.state = 1;
				}
			}

			{
				owner = ScriptExecutor.this;
				name = scriptName;
			}
		};
		thread.start();
	}

	private void handleMenuAction(int aiIndex)	{
		// 0 resumes, 1 shows help, 2 saves then resumes, 3 loads on its own thread, 4 leaves to
		// the main menu scene.
		switch (aiIndex) {
		case 0:
			state = 1;
			return;

		case 1:
			// The help form replaces the canvas on the display, and state stays 4.
			HelpForm helpForm = new HelpForm(this.canvas, true);
			Display.getDisplay(Midlet.instance).setCurrent(helpForm);
			return;

		case 2:
			saveGame();
			state = 1;
			return;

		case 3:
			// loadGame returns at once; the menu stays in state 4 until its thread sets state 0 or
			// 1.
			loadGame();
			return;

		case 4://返回首页
			Midlet.instance.canvas.switchScene(Midlet.instance.canvas.menuScene);
			return;
		}
	}

	/**
	 * In state 1 layers are drawn in order: backdrop or bgColor fill, shown sprites, the bottom
	 * panel, a kept dialog, then the overlay of the current "T", "L" or "AS" line. State 4 adds
	 * the pause menu to backdrop and panel, 7 a loading bar, 3 nothing more, 0 draws progress, and
	 * 2, 5 and 6 draw nothing.
	 */
	public final void paint(Graphics g)
	{
		g.setFont(ScriptExecutor.font);
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (loading)
		{
			return;
		}
		if (state == 1)
		{
			int translateX = g.getTranslateX();
			int translateY = g.getTranslateY();
			int k = 0;

			// The old translation is undone, the strip that the shift uncovers is filled white,
			// and g is then shifted by this step's offset for the rest of the paint; offset (-3,
			// 3) whitens the right 3 columns and the top 3 rows.
			if (shaking) {
			    g.translate(-translateX, -translateY);
			    k = shakeOffsets[shakeStep][0];
			    int k1 = shakeOffsets[shakeStep][1];
			    g.setColor(255, 255, 255);
			    if (k > 0) {
			      g.fillRect(0, 0, k, screenHeight);
			    }
			    if (k < 0) {
			      g.fillRect(screenWidth + k, 0, -k, screenHeight);
			    }
			    if (k1 > 0) {
			      g.fillRect(0, 0, screenWidth, k1);
			    }
			    if (k1 < 0) {
			      g.fillRect(0, screenHeight + k1, screenWidth, -k1);
			    }
			    g.translate(k, k1);
			    if (shakeStep == shakeOffsets.length - 1) {
			      shaking = false;
			    }
			    else {
			      shakeStep++;
			    }
			}
			else if ((translateX != 0) || (translateY != 0)) {
			      g.translate( -translateX, -translateY);
			}

			if (background != null)
			{
				background.draw(g, 0, 0);
			} else
			{
				g.setColor(bgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			// Sprites are hidden while an "L" or "MO" line runs, so the "L" buttons are drawn over
			// the backdrop alone.
			if (spriteSlots != null && spriteSlots.size() >= 3 && opcode != 23 && opcode != 21)
			{
				for (int l = 0; l < spriteSlots.size(); l += 3)
				{
					int j1 = ((Integer)spriteSlots.elementAt(l)).intValue();
					if (sprites != null && sprites[j1] != null)
					{
						int k2 = ((Integer)spriteSlots.elementAt(l + 1)).intValue();
						int l2;
						if ((l2 = ((Integer)spriteSlots.elementAt(l + 2)).intValue()) == -1) 
						{
							// With y = -1 the sprite's bottom sits on panelY; with x = -1 a
							// 60-pixel sprite on a 176-pixel screen is drawn at x 58.
							l2 = panelY - sprites[j1].height;
						}
						if (k2 == -1)
						{
							k2 = (screenWidth - sprites[j1].width) / 2;
						}
						sprites[j1].draw(g, k2, l2);
					}
				}

			}
			drawFrame(g);
			if (textFinished && showDialog)
			{
				drawDialog(g);
			}
			// frameCount is 0 only before the handler's first call on a new line, so overlays wait
			// until that call has parsed the line.
			if (frameCount != 0)
			{
				switch (opcode) {
				case 17:
					drawDialog(g);
					return;

				case 21:
					drawSelectList(g);
					return;

				case 22:
					drawChoiceScreen(g);
					return;
				}
			}
			return;
		}
		if (state == 3)
		{
			if (background != null)
			{
				background.draw(g, 0, 0);
			} else
			{
				g.setColor(bgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawFrame(g);
			if (choiceLists != null && choiceLists[vectorIndex] != null)
			{
				this.choiceLists[this.vectorIndex].size();
			}
			return;
		}
		if (state == 4)
		{
			if (background != null)
			{
				background.draw(g, 0, 0);
			} else
			{
				g.setColor(bgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawFrame(g);
			drawPauseMenu(g);
			return;
		}
		if (state == 7)
		{
			if (background != null)
			{
				background.draw(g, 0, 0);
			} else
			{
				g.setColor(bgColor);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			drawFrame(g);
			GraphicsUtil.drawLoadingBar(g, screenWidth / 2, screenHeight / 2);
			return;
		}
		if (state == 2)
		{
			return;
		}
		if (state == 0)
		{
			GraphicsUtil.drawLoadingBar(g, loadProgress, 100);
		}
	}

	/**
	 * 释放所有图片
	 */

	private void clearSprites()	{
		// The backdrop points into sprites, so it is dropped too; then every slot image and the
		// whole image cache are released.
		background = null;
		backgroundIndex = -1;
		if (this.sprites == null)
		{
			return;
		}
		for(int i=0;i<sprites.length;i++) {
			if (this.sprites[i] != null)
			{
				this.sprites[i].image = null;
				this.sprites[i] = null;
			}
		}
		ImageCache.clearCache();
		System.gc();
	}

	/**
	 * Returns to state 2 with no script: lines, procedures, call stack, registers, images and
	 * header tables are dropped, while counters, bgColor, text colours, text speed and the timer
	 * fields keep their values.
	 */
	public final void reset()	{
		this.scriptName = null;

		// 清除脚本行和过程
		this.scriptLines.removeAllElements();
		if (this.procedures != null) {
			for (int i = 0; i < this.procedures.length; i++)
			{
				this.procedures[i].removeAllElements();
			}
			this.procedures = null;
		}

		// 清除调用栈
		this.callStack.removeAllElements();

		// 清除寄存器
		for (int i = 0; i < this.registers.length; i++)
		{
			this.registers[i] = 0;
		}

		this.clearSprites();

		// 清除所有图片变量
		this.sprites = null;
		this.background = null;
		this.backgroundIndex = -1;

		this.spriteSlots.removeAllElements();
		this.effects.removeAllElements();

		this.palette = null;
		this.menuRects = null;
		this.hitBoxes = null;

		this.variables = null;
		this.flags = null;
		this.stringPool = null;

		this.choiceButtons = null;
		// 清除所有列表
		if (this.choiceLists != null) {
			for (int i = 0; i < choiceLists.length; i++)
			{
				this.choiceLists[i].removeAllElements();
				this.choiceLists[i] = null;
			}
			choiceLists = null;
		}
		// 重置运行期环境变量
		this.lineIndex = 0;
		this.currentLine = null;
		this.opcode = -1;
		this.procedureIndex = -1;
		this.lineDone = true;
		this.flowReady = true;
		this.waiting = false;
		this.state = 2;
		this.shaking = false;

		// 清除图片缓冲
		ImageCache.clearCache();
		System.gc();

	}

	public final void update() {
		// lineDone is the signal to move on: the next line is fetched and frameCount restarts at
		// 0. Every handler therefore treats frameCount == 0 as its first run on a line.
		if (state == 1) {
			if (lineDone) {
				fetchLine();
				parseOpcode();
				lineDone = false;
				waiting = false;
				frameCount = 0;
			}
			// executeOp runs in the same update that fetched the line, so a line that finishes at
			// once, such as "ADD", takes exactly one update.
			executeOp();
			frameCount++;
		}
	}

	private void saveGame() {
	    try {
	        // Layout, in order: script name, procedureIndex, current line, call stack pairs, seven
	        // registers, one entry per sprite slot, background slot, bgColor, shown-sprite values,
	        // effects, 20 counters, variables, flags, choice lists, timer start and loops. Array
	        // sizes come from the script header, not from the record.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	        dos.writeUTF(scriptName);
	        dos.writeInt(procedureIndex);
	        dos.writeInt(lineIndex - 1);
	        dos.writeInt(callStack.size());
	        for (int i = 0; i < callStack.size(); i++) {
	            int[] tmp = (int[]) callStack.elementAt(i);
	            dos.writeInt(tmp[0]);
	            dos.writeInt(tmp[1]);
	        }

	        dos.writeInt(registers[0]);
	        dos.writeInt(registers[1]);
	        dos.writeInt(registers[2]);
	        dos.writeInt(registers[3]);
	        dos.writeInt(registers[4]);
	        dos.writeInt(registers[5]);
	        dos.writeInt(registers[6]);
	        if (sprites != null) {
	            int sprite_n0 = sprites.length;
	            for (int i = 0; i < sprite_n0; i++) {
	                if (sprites[i] != null) {
	                    dos.writeUTF(sprites[i].fileName);
	                    dos.writeInt(sprites[i].offsetX);
	                    dos.writeInt(sprites[i].offsetY);
	                    dos.writeInt(sprites[i].width);
	                    dos.writeInt(sprites[i].height);
	                } else {
	                    // "$" marks an empty slot, matching the test in loadGame.
	                    dos.writeUTF("$");
	                }
	            }

	        }
	        dos.writeInt(backgroundIndex);

	        dos.writeInt(bgColor);

	        int spriteSlot_n0 = spriteSlots.size();
	        dos.writeInt(spriteSlot_n0);
	        for (int i = 0; i < spriteSlot_n0; i++) {
	            dos.writeInt(((Integer) spriteSlots.elementAt(i)).intValue());
	        }

		    int effectNum = effects.size();
		    dos.writeInt(effectNum);
		    for(int i = 0; i < effectNum; i++)
		    {
		    	if(i%7==4||i%7==6) {
		    		dos.writeInt(((Integer)effects.elementAt(i-1)).intValue());
		    	}else {
		    		dos.writeInt(((Integer)effects.elementAt(i)).intValue());
		    	}
		    }

	        if (counters != null) {
	            for (int i = 0; i < counters.length; i++) {
	                dos.writeInt(counters[i]);
	            }
	        }
	        if (variables != null) {
	            for (int i = 0; i < variables.length; i++) {
	                dos.writeInt(variables[i]);
	            }
	        }

	        if (flags != null) {
	            for (int i = 0; i < flags.length; i++) {
	                dos.writeBoolean(flags[i]);
	            }
	        }

	        if (choiceLists != null) {
	            for (int i = 0; i < choiceLists.length; i++) {
	                dos.writeInt(choiceLists[i].size());
	                for (int j = 0; j < choiceLists[i].size(); j++) {
	                    dos.writeInt(((Integer) choiceLists[i].elementAt(j)).
	                                 intValue());
	                }
	            }
	        }

	        dos.writeInt(timerStart);
	        dos.writeInt(timerLoops);

	        byte abyte0[] = baos.toByteArray();

	        // The store is created if needed; the first save adds a record, which in a new store
	        // gets id 1, and later saves overwrite record 1, the one loadGame reads.
	        RecordStore rs = RecordStore.openRecordStore("judge", true);
	        try {
	            int record_n0 = rs.getNumRecords();

	            if (record_n0 == 0) {
	                rs.addRecord(abyte0, 0, abyte0.length);
	            } else {
	                rs.setRecord(1, abyte0, 0, abyte0.length);
	            }
	        } finally {
	            rs.closeRecordStore();
	        }
	        System.gc();

	    } catch (Exception cs) {
	        System.out.println("CScriptExecutor::saveGame() error.");
	        cs.printStackTrace();

	    }
	}

	/**
	 * Reduces at the topmost operator: "!" followed by a truth value becomes its inverse, value &&
	 * value and value || value combine, and "(" value ")" becomes the value. Anything else returns
	 * false, which makes evalCondition fail; e.g. 6 7 3 8 under "||" reduces to 6 7.
	 */
	private boolean reduceStack() {
	    int preTok = lastStateOnStack(this.valueStack);
	    int i = this.valueStack.size();

	    switch (preTok) {
	        case 0:
	            return false;
	        case 1: // '!'
	            if (i >= 2) {
	                int j1 = ((Integer) (this.valueStack.elementAt(i - 1))).intValue();
	                int k = ((Integer) (this.valueStack.elementAt(i - 2))).intValue();
	                if ((k == 1) && (j1 == 7)) {
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.addElement(new Integer(8));
	                    return true;
	                }
	                if ((k == 1) && (j1 == 8)) {
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.addElement(new Integer(7));
	                    return true;
	                }
	                return false;

	            }

	            return false;
	        case 2: // '&&'
	            if (i >= 3) {
	                int l1 = ((Integer) (this.valueStack.elementAt(i - 1))).intValue();
	                int k = ((Integer) (this.valueStack.elementAt(i - 2))).intValue();
	                int j = ((Integer) (this.valueStack.elementAt(i - 3))).intValue();
	                if ((k == 2) && ((l1 == 7) || (l1 == 8)) && ((j == 7) || (j == 8))) {
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    if ((l1 == 7) && (j == 7)) {
	                        this.valueStack.addElement(new Integer(7));
	                    } else {
	                        this.valueStack.addElement(new Integer(8));
	                    }
	                    return true;
	                }
	                return false;
	            }
	            return false;

	        case 3: // '||'
	            if (i >= 3) {
	                int top = ((Integer) (this.valueStack.elementAt(i - 1))).intValue();
	                int k = ((Integer) (this.valueStack.elementAt(i - 2))).intValue();
	                int j = ((Integer) (this.valueStack.elementAt(i - 3))).intValue();
	                if ((k == 3) && ((top == 7) ||
	                                 (top == 8)) &&
	                    ((j == 7) || (j == 8))) {
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    if ((top == 8) && (j == 8)) {
	                        this.valueStack.addElement(new Integer(8));
	                    } else {
	                        this.valueStack.addElement(new Integer(7));
	                    }
	                    return true;
	                }
	                return false;
	            }
	            return false;

	        case 4:
	            return false;
	        case 5: // ')'
	            if (i >= 3) {
	                int top = ((Integer) (this.valueStack.elementAt(i - 1))).intValue();
	                int k = ((Integer) (this.valueStack.elementAt(i - 2))).intValue();
	                int j = ((Integer) (this.valueStack.elementAt(i - 3))).intValue();
	                if ((top == 5) && ((k == 7) || (k == 8)) && (j == 4)) {
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    this.valueStack.removeElementAt(this.valueStack.size() -
	                            1);
	                    if (k == 7) {
	                        this.valueStack.addElement(new Integer(7));
	                    } else {
	                        this.valueStack.addElement(new Integer(8));
	                    }
	                    return true;
	                }
	                return false;
	            }
	            return false;

	        case 6:
	            return false;
	    }
	    return false;
	}

	/**
	 * Sums charWidth over every char, counting escape characters like text, so it gives the drawn
	 * width only for strings without escapes.
	 */
	private int textWidth(String s)	{
		int tempWidth = 0;

		for (int i = 0; i < s.length(); i++)
		{
			tempWidth = tempWidth + charWidth(s.charAt(i));
		}

		return tempWidth;
	}

}
