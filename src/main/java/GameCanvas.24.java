import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This part of the class holds the code that reads level, cell and block data from resources,
// resolves the references between actors, and drives the layout tween and the target stack.
// Members used here but declared elsewhere in the class:
//   void markRedraw()
//   void drawScene(Graphics graphics)
//   void resetCursor()
//   void stopFlash()
//   void changeArg(int value)
//   void drawBuffer(Graphics graphics)
//   void pauseAllTimers()
//   void setScene(int sceneId, int arg, boolean flag)
//   void startSpin(int spin)
//   void stopSpin()
//   void updateSelectionCursor()
//   int getFrameDelta()
//   void loadResource(String name)
//   byte[] readResourceEntry(int index)
//   short readShort(byte[] data, int pos)
//   int findMappedIndex(int[][] keys, int key)
public final class GameCanvas extends Canvas implements Runnable {
	private static final int STATE_INTRO = 4;

	private static final int CELL_TYPE_TRUE_CTRL = 203;
	private static final int CELL_TYPE_FALSE_CTRL = 204;

	private static final int CELL_TYPE_RECT_COND = 201;
	private static final int CELL_TYPE_SWITCH_CMD = 202;

	private static final int CELL_TYPE_BACC = 200;

	private static final int FLAG_PAUSED = 0x8000;

	// The tween keeps its rectangles in 14-bit fixed point inside hudOffsets.
	private static final int SHIFT_ONE = 14;
	private static final int OFS_TWEEN_COUNT = 20;
	private static final int OFS_TWEEN_MODE = 21;
	private static final int TWEEN_DURATION = 300;

	public static Graphics screenGraphics;
	public static int gameState;
	public static boolean needsRedraw;
	public static int requestedState;
	public static int currentLevel3 = -1;
	public static boolean paused = false;
	public static int[] flagMasks = {524288, 2, 512, 128, 512};
	public static int tickCount;
	public static boolean running2 = true;
	public static Image bufferImage;
	public static Graphics backBuffer;
	public static int currentPage;
	public static final String[] deviceModels = {null, "K770", "T650", "K850"};
	public static int cursorX;
	public static int dragX;
	public static int clipY;
	public static short[][] bankData;
	public static int activeFlags;
	public static int flagState;
	public static int animSteps;
	public static boolean isScrolling = false;
	public static int bonusCounter;
	public static byte[] bankIds;
	public static int currentLevel;
	public static byte[][] animBlocks = (byte[][]) null;
	public static short[] animShorts;
	public static Actor[] linkWidgets;
	public static Actor[] actors3;
	public static int[] actorCounts;
	public static int[] colIndex;
	public static Actor[][] animations;
	public static Actor[] gridRow;
	public static Actor[][] gridCells;
	public static int gridH;
	public static int gridW;
	public static int[] blockStarts;
	public static int[] blockLengths;
	public static int[] cellTotals;
	public static int[][] cellMap;
	public static short[][] cellShorts;
	public static byte[] cellBytes;
	public static Image frameBuffer;
	public static Graphics frameGraphics;
	public static int[] hudOffsets;
	public static int cnTimer;
	public static int coTimer;
	public static Actor currentNode;
	public static Actor enemyActor;
	public static int bossPhase;
	public static int bulletIndex;
	public static int bulletMax;
	public static int bulletSpeed;
	public static int bulletDelay;
	public static int hazardLevel;
	public static int lastPanel;
	public static int carry0;
	public static int carry1;
	public static int carry2;
	public static int carry3;
	public static int excessHP;
	public static int excessEXP;
	public static int excessLevel;
	public static int inputMask;

	private static void resolveReferences() {
		int[][] keys;
		int[][] linkKeys;
		keys = new int[actors3.length][2];
		for (int i=0;i<actors3.length;i++) {
			keys[i][0]=actors3[i].id;
			keys[i][1]=i;
		}
		linkKeys = new int[linkWidgets.length][];
		for (int i=0;i<linkWidgets.length;i++) {
			linkKeys[i] = new int[2];
			linkKeys[i][0] = linkWidgets[i].id;
			linkKeys[i][1] = i;
		}
		for (int i=0;i<actors3.length;i++) {
			actors3[i].params[0] = findMappedIndex(linkKeys, actors3[i].params[0]);
			actors3[i].params[5] = findMappedIndex(keys, actors3[i].params[5]);
			actors3[i].params[4] = findMappedIndex(keys, actors3[i].params[4]);
		}
		for (int i=0;i<gridCells.length;i++) {
			for (int j=0;j<gridCells[i].length;j++) {
				switch (gridCells[i][j].type) {
				case CELL_TYPE_RECT_COND:
					gridCells[i][j].params[0] = findMappedIndex(keys, gridCells[i][j].params[0]);
					gridCells[i][j].params[1] = gridCells[i][j].params[0];
					break;
				case CELL_TYPE_SWITCH_CMD:
					gridCells[i][j].params[0] = findMappedIndex(cellMap, gridCells[i][j].params[0]);
					break;
				}
			}
		}
	}

	private static void loadLevel2(int level) {
		byte[] data;
		int nextLevelPos;

		loadResource("/m12");
		data = readResourceEntry(0);

		if (linkWidgets==null
				|| animations==null 
				|| blockStarts==null) {
			// Link widgets (types 30-35) sit at offset 0, the 100/101 groups follow, then the
			// level blocks; each parser starts where the previous one stopped. These tables are
			// built once and reused.
			parseBlocks(data, parseGroups(data,
					parseEntries(data, 0, 30)));
		}

		// The last level's block runs to the end of the data.
		if (level < blockStarts.length-1) {
			nextLevelPos = blockStarts[level+1];
		}
		else {
			nextLevelPos = data.length;
		}

		buildCommands(data, blockStarts[level], nextLevelPos,
				blockLengths[level]);

		// Lookups turn stored ids into array indices in place, so this must run exactly once per
		// load, after buildCommands has rebuilt actors3 and gridCells; a second pass would treat
		// indices as ids.
		resolveReferences();
	}

	private static void buildCommands(byte[] data, int pos, int end,
			int count) {
		int start;
		int type;
		short operand;
		short operand2;
		int i;
		int extra;
		int[][] arr;

		int[] cmdc;
		start=pos;

		i=0;
		cmdc = new int[count];
		// First pass only counts commands per row; RECT_COND and both CTRL types skip their two
		// shorts and fall through to be counted with SWITCH_CMD. A command before any 200 entry
		// would index cmdc[-1].
		while (pos<end) {
			switch (type=data[pos++]&0xff) {
			case CELL_TYPE_BACC:
				cmdc[i]=0;
				i++;
				break;

			case CELL_TYPE_RECT_COND:
			case CELL_TYPE_TRUE_CTRL:
			case CELL_TYPE_FALSE_CTRL:
				pos+=4;

			case CELL_TYPE_SWITCH_CMD:
				cmdc[i-1]++;
				break;
			}

			pos=skipOperands(data, pos);

			// A 199 entry is followed by an entry table; the commands start after it
			if (type==199) {
				pos=parseEntries(data, pos, 0);
				start=pos;
			}
		}

		gridCells = new Actor[i][];
		gridRow = new Actor[i];

		// The second pass restarts after the last 199 entry table, which the first pass already
		// parsed into actors3.
		pos=start;
		i=0;

		while (pos<end) {
			operand=0;
			operand2=0;
			arr = new int[1][];
			extra=0;
			switch (type=data[pos++]&0xff) {
			case CELL_TYPE_BACC:
				gridCells[i] = new Actor[cmdc[i]];
				cmdc[i]=0;

				pos=readShortArray(data, pos, arr, 0);
				gridRow[i] = new Actor(i, type, 0, 0, arr[0]);
				i++;
				continue;

			case CELL_TYPE_RECT_COND:
				// RECT_COND params get 10 zero slots beyond the shorts read from data.
				extra=10;

			case CELL_TYPE_TRUE_CTRL:
			case CELL_TYPE_FALSE_CTRL:
				operand=readShort(data, pos);
				pos+=2;

				operand2=readShort(data, pos);
				pos+=2;

			case CELL_TYPE_SWITCH_CMD:
				break;

			default:
				continue;
			}

			pos=readShortArray(data, pos, arr, extra);
			gridCells[i-1][cmdc[i-1]]=new Actor(cmdc[i-1], type, operand,
					operand2, arr[0]);
			cmdc[i-1]++;
		}
	}

	private static void parseBlocks(byte[] data, int pos) {
		int start;
		int type;
		int i;
		start = pos;
		type = data[pos]&0xff;
		i = 0;
		while (pos < data.length 
				&& (type >= 199 && type <= 204 || type >= 0 && type <= 5)) {
			if ((type = data[pos]&0xff) >= 199 && type <= 204) {
				pos++;
				switch (type) {
				case 199:
					i++;
					break;

				case CELL_TYPE_RECT_COND:
				case CELL_TYPE_TRUE_CTRL:
				case CELL_TYPE_FALSE_CTRL:
					pos += 4;
					break;
				}
				pos = skipOperands(data, pos);
				continue;
			}
			if (type >= 0 && type <= 5) {
				pos++;
				pos += 2;
				pos = skipOperands(data, pos);
			}
		}
		
		blockStarts = new int[i];
		blockLengths = new int[i];
		i = 0;
		pos = start;
		type = data[pos]&0xff;
		
		while (pos < data.length 
				&& (type >= 199 && type <= 204 || type >= 0 && type <= 5)) {
			if ((type = data[pos]&0xff) >= 199 && type <= 204) {
				pos++;
				switch (type) {
				case 199:
					// A block start is the offset of the 199 byte itself, which buildCommands
					// passes over; blockLengths counts the 200 rows in each block.
					blockStarts[i] = pos-1;
					i++;
					break;
					
				case CELL_TYPE_BACC:
					blockLengths[i-1]++;
					break;
					
				case CELL_TYPE_RECT_COND:
				case CELL_TYPE_TRUE_CTRL:
				case CELL_TYPE_FALSE_CTRL:
					pos += 4;
					break;
				}
				
				pos = skipOperands(data, pos);
				continue;
			}
			if (type >= 0 && type <= 5) {
				pos++;
				pos += 2;
				pos = skipOperands(data, pos);
			}
		}
	}

	private static int parseEntries(byte[] data, int pos, int first) {
		int start;
		int count, i;
		int type;
		short id;
		int last;
		int[][] arr;
		start = pos;
		type = data[pos]&0xff;
		count = 0;
		last = 0;
		
		// Only 0 (types 0-5, into actors3) and 30 (types 30-35, into linkWidgets) are handled; any
		// other value gives an empty range. Records are counted first, then filled, and the offset
		// after the last one is returned.
		switch (first) {
		case 0:
			last = 5;
			break;
			
		case 30:
			last = 35;
			break;
		}
		while (pos < data.length && type >= first && type <= last) {
			if ((type = data[pos]&0xff) >= first && type <= last) {
				count++;
				pos++;
				pos+=2;
				pos = skipOperands(data, pos);
			}
		}
		
		switch (first) {
		case 0:
			actors3 = new Actor[count];
			actorCounts = new int[actors3.length];
			colIndex = new int[actors3.length];
			break;
			
		case 30:
			linkWidgets = new Actor[count];
			break;
		}
		
		pos = start;
		type = data[pos]&0xff;
		i = 0;
		while (pos < data.length && type >= first && type <= last) {
			if ((type = data[pos]&0xff) >= first && type <= last) {
				pos++;
				
				id=readShort(data, pos);
				pos+=2;
				arr = new int[1][];
				
				pos=readShortArray(data, pos, arr, 0);
				switch (first) {
				case 0:
					actors3[i] = new Actor(id, type, 0, 0, arr[0]);
					actorCounts[i] = 0;
					break;
					
				case 30:
					linkWidgets[i] = new Actor(id, type, 0, 0, arr[0]);
					break;
				}
				i++;
			}
		}

		return pos;
	}

	private static void countGroups(byte[] data, int pos) {
		int start;
		int type;
		int i;
		
		// Counts are computed only once; cellTotals[g] is the number of 101 entries after the g-th
		// 100 entry.
		if (cellTotals == null) {
			start = pos;
			type = data[pos]&0xff;
			i = 0;
			while (pos < data.length 
					&& type >= 100
					&& type <= 101) {
				switch (type=data[pos]&0xff) {
				case 100:
					i++;
					pos++;
					pos+=2;
					break;
					
				case 101:
					pos++;
					pos+=4;
					break;
					
				default:
					continue;
				}
				pos = skipOperands(data, pos);
			}
			
			pos=start;
			
			cellTotals = new int[i];
			
			i = 0;
			type=data[pos]&0xff;
			while (pos < data.length 
					&& type >= 100
					&& type <= 101) {
				type = data[pos]&0xff;
				switch (type) {
				case 100:
					i++;
					pos++;
					pos+=2;
					break;
					
				case 101:
					cellTotals[i-1]++;
					pos++;
					pos+=4;
					break;
					
				default:
					continue;
				}
				
				pos = skipOperands(data, pos);
			}
		}
	}

	private static int parseGroups(byte[] data, int pos) {
		int type;

		int last, i;
		short c1, c2;

		countGroups(data, pos);
		
		animations = new Actor[cellTotals.length][];
		cellMap = new int[cellTotals.length][2];
		
		type = data[pos]&0xff;
		last = 0;
		i = 0;
		
		int[][] arr;
		
		while (pos < data.length 
				&& type >= 100
				&& type <= 101) {
			type = data[pos]&0xff;
			switch (type) {
			case 100:
				pos++;
				
				// Each cellMap row pairs a group id with its index so findMappedIndex can turn
				// SWITCH_CMD ids into group indices.
				cellMap[last][0] = readShort(data, pos);
				cellMap[last][1] = last;
				pos += 2;
				
				pos = skipOperands(data, pos);
				
				animations[last] = new Actor[cellTotals[last]];
				
				last++;
				i=0;
				break;
				
			case 101:
				pos++;
				
				c1 = readShort(data, pos);
				pos+=2;
				
				c2 = readShort(data, pos);
				pos+=2;
				
				arr = new int[1][];
				
				pos = readShortArray(data, pos, arr, 0);
				
				animations[last-1][i] = new Actor(i, type, c1, c2, arr[0]);
				i++;
				break;
			}
		}
		
		return pos;
	}

	private static int skipOperands(byte[] data, int pos) {
		int count;

		// Skips a count byte and that many shorts, e.g. a count of 3 moves 7 bytes on.
		count = (data[pos++]&0xff)<<1;
		pos += count;

		return pos;
	}

	private static int readShortArray(byte[] data, int pos, int[][] out, int extra) {
		int count;

		// With a count of 0 nothing is allocated, so out[0] stays null and the Actor is built with
		// null params.
		if ((count=(data[pos++]&0xff))>0) {
			out[0]=new int[count+extra];
			for (int k=0;k<count;k++) {
				out[0][k]=readShort(data, pos);
				pos+=2;
			}
		}

		return pos;
	}
	
	private static Actor resolveTarget(Actor actor) {
		Actor object = null;
		int type = 0;
		if (actor!=null) {
			switch (actor.type) {
			case CELL_TYPE_RECT_COND:
				type = actor.params[0];
				object = actors3[type];
				break;
			}
		}
		return object;
	}
	
	public static int getTargetValue(Actor actor, int index) {
		Actor target;
		Actor owner;
		int value = -1;
		if ((target=resolveTarget(actor))!=null) {
			// Returns -1 unless actor is a RECT_COND cell; e.g. index 31 reads params[1] of the
			// linked widget.
			if (index < 30) {
				owner = target;
			}
			else {
				// Indices from 30 on address the linked widget's parameters
				index-=30;
				owner = linkWidgets[target.params[0]];
			}
			value = owner.params[index];
		}
		return value;
	}
	
	private static void parseShortTables(byte[] data, byte[] flags) {
		cellShorts = new short[flags.length][];
		
		int pos = 0;
		int i = 0;
		while (pos < data.length) {
			// Flagged entries hold one skipped byte, a signed count byte and the shorts; unflagged
			// entries take 10 bytes. flags needs one element per entry.
			if (flags[i] > 0) {
				pos++;
				byte count = data[pos++];
				cellShorts[i] = new short[count];
				for (int k=0; k < count; k++) {
					cellShorts[i][k] = readShort(data, pos);
					pos+=2;
				}
			}
			else {
				pos+=10;
			}
			i++;
		}
	}
	
	private static void clearShortTables() {
		if (cellShorts != null) {
			for (int k=0; k < cellShorts.length; k++) {
				cellShorts[k] = null;
			}
			cellShorts = null;
		}
	}
	
	private static void loadHeader() {
		cellBytes = readResourceEntry(6);
	}
	
	private static void clearHeader() {
		cellBytes = null;
	}
	
	private static int getHeaderValue(int index, int offset) {
		// Two signed bytes per entry, so values above 127 come back negative.
		return cellBytes[index*2+offset];
	}
	
	private static int getHeaderCount() {
		return cellBytes.length/2;
	}
	
	private static void createBuffer() {
		frameBuffer = Image.createImage(240, 210);
		frameGraphics = frameBuffer.getGraphics();

		hudOffsets = new int[22];
	}
	
	private static void releaseBuffer() {
		frameBuffer = null;
		frameGraphics = null;

		hudOffsets = null;
	}
	
	/**
	 * hudOffsets layout: 0-3 start rectangle, 4-7 end rectangle, 8-11 current fixed point, 12-19
	 * two previous rectangles in pixels, 20 elapsed time, 21 mode. Mode 1 grows from the given
	 * rectangle to the 240x210 area at y 55, mode 2 shrinks back; other modes keep whatever 0-7
	 * held.
	 */
	private static void setupTween(int x, int y, int width, int height, int mode) {
		hudOffsets[OFS_TWEEN_MODE] = mode;
		
		switch (hudOffsets[OFS_TWEEN_MODE]) {
		case 1:
			hudOffsets[0] = x << SHIFT_ONE;
			hudOffsets[1] = y << SHIFT_ONE;
			hudOffsets[2] = width << SHIFT_ONE;
			hudOffsets[3] = height << SHIFT_ONE;
			
			hudOffsets[4] = 0;
			hudOffsets[5] = 55 << SHIFT_ONE;
			hudOffsets[6] = 240 << SHIFT_ONE;
			hudOffsets[7] = 210 << SHIFT_ONE;
			break;
			
		case 2:
			hudOffsets[0] = 0;
			hudOffsets[1] = 55 << SHIFT_ONE;
			hudOffsets[2] = 240 << SHIFT_ONE;
			hudOffsets[3] = 210 << SHIFT_ONE;
			
			hudOffsets[4] = x << SHIFT_ONE;
			hudOffsets[5] = y << SHIFT_ONE;
			hudOffsets[6] = width << SHIFT_ONE;
			hudOffsets[7] = height << SHIFT_ONE;
			break;
		}
		
		hudOffsets[8] = hudOffsets[0];
		hudOffsets[9] = hudOffsets[1];
		hudOffsets[10] = hudOffsets[2];
		hudOffsets[11] = hudOffsets[3];
		
		hudOffsets[12] = hudOffsets[0] >> SHIFT_ONE;
		hudOffsets[13] = hudOffsets[1] >> SHIFT_ONE;
		hudOffsets[14] = hudOffsets[2] >> SHIFT_ONE;
		hudOffsets[15] = hudOffsets[3] >> SHIFT_ONE;
		
		hudOffsets[16] = hudOffsets[0] >> SHIFT_ONE;
		hudOffsets[17] = hudOffsets[1] >> SHIFT_ONE;
		hudOffsets[18] = hudOffsets[2] >> SHIFT_ONE;
		hudOffsets[19] = hudOffsets[3] >> SHIFT_ONE;
		
		hudOffsets[OFS_TWEEN_COUNT] = 0;
	}
	
	private static boolean stepTween() {
		hudOffsets[OFS_TWEEN_COUNT]+=getFrameDelta();
		
		// History shifts before the new value is computed, so 12-15 and 16-19 hold the two
		// previous frames' rectangles in whole pixels as an outline trail.
		hudOffsets[16] = hudOffsets[12];
		hudOffsets[17] = hudOffsets[13];
		hudOffsets[18] = hudOffsets[14];
		hudOffsets[19] = hudOffsets[15];
		
		hudOffsets[12] = hudOffsets[8] >> SHIFT_ONE;
		hudOffsets[13] = hudOffsets[9] >> SHIFT_ONE;
		hudOffsets[14] = hudOffsets[10] >> SHIFT_ONE;
		hudOffsets[15] = hudOffsets[11] >> SHIFT_ONE;
		
		// Per-millisecond step in 14-bit fixed point with truncating division, e.g. a change of
		// 240 << 14 = 3932160 gives 13107 per unit, so 300 units reach only 3932100; the snap
		// below lands exactly on the end rectangle and also absorbs overshoot past the duration.
		hudOffsets[8] = hudOffsets[0]+hudOffsets[OFS_TWEEN_COUNT]
		                                         *((hudOffsets[4]-hudOffsets[0])/TWEEN_DURATION);
		hudOffsets[9] = hudOffsets[1]+hudOffsets[OFS_TWEEN_COUNT]
		                                         *((hudOffsets[5]-hudOffsets[1])/TWEEN_DURATION);
		hudOffsets[10] = hudOffsets[2]+hudOffsets[OFS_TWEEN_COUNT]
		                                         *((hudOffsets[6]-hudOffsets[2])/TWEEN_DURATION);
		hudOffsets[11] = hudOffsets[3]+hudOffsets[OFS_TWEEN_COUNT]
		                                         *((hudOffsets[7]-hudOffsets[3])/TWEEN_DURATION);
		
		if (hudOffsets[OFS_TWEEN_COUNT] >= TWEEN_DURATION) {
			hudOffsets[8] = hudOffsets[4];
			hudOffsets[9] = hudOffsets[5];
			hudOffsets[10] = hudOffsets[6];
			hudOffsets[11] = hudOffsets[7];
			
			return true;
		}
		
		return false;
	}
	
	private static void drawTweenRects(Graphics graphics) {
		graphics.setColor(0x00ff00);
		
		graphics.drawRect(hudOffsets[8] >> SHIFT_ONE, hudOffsets[9] >> SHIFT_ONE,
				hudOffsets[10] >> SHIFT_ONE, hudOffsets[11] >> SHIFT_ONE);
		
		graphics.drawRect(hudOffsets[12], hudOffsets[13],
				hudOffsets[14], hudOffsets[15]);
		
		graphics.drawRect(hudOffsets[16], hudOffsets[17],
				hudOffsets[18], hudOffsets[19]);
	}
	
	private static void drawCurrentFrame() {
		int x, y, width, height;

		markRedraw();

		// The scene is drawn for the previous row, then copied up by 55 so screen row 55 lands at
		// the top of the 240x210 frame buffer.
		gridH--;
		drawScene(backBuffer);
		gridH++;

		frameGraphics.drawImage(bufferImage, 0, -55, 0);

		x = y = width = height = 0;
		// The first FALSE_CTRL cell of the row supplies the tween rectangle; without one it stays
		// all zeros.
		for (int k=0; k<gridCells[gridH].length; k++) {
			if (gridCells[gridH][k].type == CELL_TYPE_FALSE_CTRL) {
				x = gridCells[gridH][k].ent.getX();
				y = gridCells[gridH][k].ent.getY();
				width = gridCells[gridH][k].params[0];
				height = gridCells[gridH][k].params[1];
				break;
			}
		}
		
		setupTween(x, y, width, height, gridRow[gridH].params[0]);
	}
	
	private static void updateFrame2() {
		if (stepTween()) {
			resetCursor();
			markRedraw();
			stopFlash();

			changeArg(2);
		}

		// FLAG_PAUSED ends the transition early into the intro scene.
		if ((inputMask & FLAG_PAUSED) != 0) {
			pauseAllTimers();

			setScene(STATE_INTRO, 1, true);
			drawClipped(backBuffer);
			markRedraw();
		}
	}
	
	private static void drawClipped(Graphics graphics) {
		if (needsRedraw) {
			drawScene(backBuffer);
			needsRedraw = false;
		}
		
		drawBuffer(graphics);
		
		// Mode 1 draws the frame buffer in four strips (left, right, above, below) around the
		// current rectangle, leaving its interior showing the back buffer; mode 2 draws the frame
		// buffer only inside it. The clip is reset to the full 240x320 screen afterwards.
		switch (hudOffsets[OFS_TWEEN_MODE]) {
		case 1:
			graphics.setClip(0, hudOffsets[9] >> SHIFT_ONE, hudOffsets[8] >> SHIFT_ONE,
					hudOffsets[11] >> SHIFT_ONE);
			graphics.drawImage(frameBuffer, 0, 55, 0);
			
			graphics.setClip((hudOffsets[8] >> SHIFT_ONE)+(hudOffsets[10] >> SHIFT_ONE),
					hudOffsets[9] >> SHIFT_ONE, 240-((hudOffsets[8] >> SHIFT_ONE)+(hudOffsets[10] >> SHIFT_ONE)),
					hudOffsets[11] >> SHIFT_ONE);
			graphics.drawImage(frameBuffer, 0, 55, 0);
			
			graphics.setClip(0, 0, 240, hudOffsets[9] >> SHIFT_ONE);
            graphics.drawImage(frameBuffer, 0, 55, 0);
            
			graphics.setClip(0, (hudOffsets[9] >> SHIFT_ONE)+(hudOffsets[11] >> SHIFT_ONE),
					240, 320-((hudOffsets[9] >> SHIFT_ONE)+(hudOffsets[11] >> SHIFT_ONE)));
	        graphics.drawImage(frameBuffer, 0, 55, 0);
			break;
			
		case 2:
			graphics.setClip(hudOffsets[8] >> SHIFT_ONE, hudOffsets[9] >> SHIFT_ONE,
					hudOffsets[10] >> SHIFT_ONE, hudOffsets[11] >> SHIFT_ONE);
			graphics.drawImage(frameBuffer, 0, 55, 0);
			break;
		}
		
		graphics.setClip(0, 0, 240, 320);
		
		drawTweenRects(graphics);
	}
	
	private static void clearTargets() {
		currentNode = null;
		enemyActor = null;
	}
	
	private static void resetTargets() {
		currentNode = null;
		enemyActor = null;
	}
	
	/**
	 * Two-level target stack: currentNode is the top and enemyActor the saved entry. A distinct
	 * current target is saved only when nothing is saved yet, together with its timer and bullet
	 * state; pushing onto an empty stack, or onto one whose top is the saved entry, saves node
	 * itself, so a later pop clears everything.
	 */
	private static void pushTarget(Actor node, int timer, int spin, int bulletValue, boolean push) {
		Actor actor;
		if (push) {
			if (currentNode != null && currentNode != enemyActor) {
				if (enemyActor == null) {
					enemyActor = currentNode;

					coTimer = cnTimer;
					bulletDelay = bulletSpeed;
					bulletMax = bulletIndex;
				}
			}
			else {
				actor = node;
				enemyActor = actor;
			}
		}
		else {
			actor = null;
			enemyActor = actor;
		}

		currentNode = node;
		cnTimer = timer;

		bossPhase = -1;

		bulletIndex = bulletValue;

		if (spin >= 0) {
			startSpin(spin);
		}
		else {
			stopSpin();
		}
		
		updateSelectionCursor();
	}
	
	/**
	 * When the top is the saved entry (including both null), the stack empties and bulletSpeed
	 * becomes -1; otherwise the saved target and its timer and bullet values come back.
	 */
	private static void popTarget() {
		if (currentNode == enemyActor) {
			currentNode = null;
			enemyActor = null;
			
			bulletSpeed = -1;

			return;
		}

		currentNode = enemyActor;
		enemyActor = null;

		cnTimer = coTimer;
		bulletSpeed = bulletDelay;
		bulletIndex = bulletMax;
	}
}
