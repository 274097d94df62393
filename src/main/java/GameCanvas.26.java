import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics screenGraphics;
	public static int gameState;
	public static boolean pauseRequested = false;
	public static int tickCount;
	public static boolean loadingDone = false;
	public static int pauseDelay = 200;
	public static boolean menuActive = false;
	public static int stateTimer;
	public static int subState;
	public static int nextState;
	public static int stateFlags = 0;
	public static byte[] settings = new byte[12];
	public static Entity[][] entityGrid;
	public static Entity[][] backupGrid;
	public static int lastPanel;
	public static byte[][] colorTable;
	public static int highlightColor;
	public static Image[] images;
	public static int cachedTime;
	public static int[] imageSizes;
	public static int gridRows;
	public static int imageH;
	public static boolean imageLoaded;
	public static String baseUrl;
	public static boolean hasUrlTemplate;
	public static String igpVersion;
	public static String[] menuLabels;
	public static short[] stringOffsets;
	public static int arrowAnimTick;
	public static boolean leftArrowPressed;
	public static boolean netBusy;
	public static int highlightFill;
	public static MIDlet midlet;
	public static String netError;
	public static boolean endingShown;
	public static int pendingState;
	public static int recordIndex;
	public static int recordSize;
	public static int dhTimer;
	public static int drawIndex;
	public static int categoryCount;
	public static int[] categoryIds;
	public static Image[] iconImages;
	public static Image[] categoryIcons;
	public static Image[][] imageBanks;
	public static String[][] textTable;
	public static int[][] categoryOrder;
	public static int[][] categoryWeights;
	public static int[] categoryCounts;
	public static int activeSet;
	public static int activeItemCount;
	public static int levelX;
	public static int levelY;
	public static int cursorIndex;
	public static String[] categoryUrls;
	public static int lastSelected;
	public static boolean hasTarget2;
	public static byte levelKind;
	public static boolean isListCategory;
	public static boolean isCompactLayout;
	public static int fxAlpha;
	public static int fxX;
	public static int fxY;
	public static int fxW;
	public static int fxH;
	public static int chunkCount;
	public static Image demoImage;
	public static Image fxBuffer;
	public static String lastError;
	public static String headerText;
	public static String categoryQuery;
	public static Thread gameThread;
	public static boolean restorePending;
	public static boolean hidden;
	public static int[] dataBuffer;
	public static boolean timerEnabled;
	public static int timerCounter;
	public static long hideTime;
	public static long showTime;
	public static long hiddenDuration;

	private static void loadPromoConfig() {
		String[] promoKeys = {"MBRC", "BBRK", "PSID"};
		String[] demoKeys = {"BCDE"};
		categoryCount = 0;
		categoryIds = new int[8];
		categoryUrls = new String[8];
		String[][] categoryKeys = new String[][]{{"DOGZ", "BUBA", "LVNI", "MNBO", "WN"}, {"DEHO", "STTH", "MMN", "PSOL", "BS"}};
		textTable = new String[2][];
		categoryOrder = new int[2][];
		categoryWeights = new int[2][];
		categoryCounts = new int[2];

		try {
			// getAppProperty returns null when the property is absent. trim then throws and
			// hasUrlTemplate stays false.
			baseUrl = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
			hasUrlTemplate = true;
		} catch (Exception e) {
		}

		igpVersion = "";

		try {
			// This stays "" when absent, which the version check on selection relies on.
			igpVersion = midlet.getAppProperty("IGP-VERSION").trim();
		} catch (Exception e) {
		}

		for (int i = 0; i < 3; i++) {
			loadUrlProperty(i, promoKeys[i], 2, "IGP-PROMOS", baseUrl);
		}

		try {
			String operatorUrl;
			if (isValidValue(operatorUrl = midlet.getAppProperty("URL-OPERATOR"), 7)) {
				categoryQuery = operatorUrl;
			}

			String promoText;
			if ((promoText = midlet.getAppProperty("URL-PT")) != null) {
				lastError = "";
				int length = promoText.length();

				// Turns a literal backslash followed by n or N into a newline: "A\nB" becomes two
				// lines. A trailing backslash is kept as it is.
				for (int i = 0; i < length; i++) {
					char ch = promoText.charAt(i);
					if (i < length - 1
						&& ch == '\\'
						&& (promoText.charAt(i + 1) == 'n' || promoText.charAt(i + 1) == 'N')) {
						lastError = lastError + '\n';
						i++;
					} else {
						lastError = lastError + ch;
					}
				}

				lastError = lastError.toUpperCase();
				if (!isValidValue(lastError, 7)) {
					lastError = null;
				}
			}
		} catch (Exception e) {
		}

		if (isValidValue(categoryQuery, 7)) {
			loadUrlProperty(3, "PROMO", 7, "IGP-CATEGORIES", categoryQuery + "&ctg=XXXX");
		}

		for (int i = 0; i < 1; i++) {
			loadUrlProperty(4 + i, demoKeys[i], 7, "IGP-DEMOS", baseUrl);
		}

		loadCategory(0, categoryKeys[0], 5, 5, 10, "IGP-WN");
		loadCategory(1, categoryKeys[1], 6, 5, 15, "IGP-BS");
		// Slot 7 always holds the operator URL but is only listed when that URL is valid.
		categoryUrls[7] = categoryQuery;
		if (isValidValue(categoryQuery, 7)) {
			categoryIds[categoryCount++] = 7;
		}

		// With no configured category, handleKey2 returns true at once and paintScreen draws
		// nothing.
		endingShown = categoryCount > 0;
	}

	private static void beginPage(String header, int chunks) {
		chunkCount = chunks;
		headerText = header;
		dhTimer = -1;
		pendingState = 0;
		recordSize = 0;
		// This needs loadPromoConfig to have run. With no category it reads the 0 left in the
		// fresh array.
		recordIndex = categoryIds[0];
		levelY = 0;
		cursorIndex = 0;
		cachedTime = 0;
		imageSizes = new int[10];
	}

	private static boolean containsCategory(int category) {
		boolean found = false;

		for (int i = 0; i < categoryCount; i++) {
			if (categoryIds[i] == category) {
				found = true;
				break;
			}
		}

		return found;
	}

	private static void loadResource(int step) {
		lastPanel = 0;
		int imageIndex = 0;
		int categoryIndex = step - 5;
		int bank = 0;
		int resourceId = 0;
		int imageCount = 0;
		// Steps 6 to 12 map to category step-5 and are skipped unless that category was
		// configured. iconImages[6] must already be loaded by step 4.
		if (categoryIndex > 0 && step < 13) {
			if (!containsCategory(categoryIndex)) {
				return;
			}

			// placeholder icon until the real one is loaded
			categoryIcons[categoryIndex] = iconImages[6];
		}

		switch (step) {
			case 0:
				iconImages = new Image[8];
				categoryIcons = new Image[8];
				imageBanks = new Image[2][];
				imageBanks[0] = new Image[5];
				imageBanks[1] = new Image[5];
				return;
			case 1:
				openDataPack("/dataIGP", true);
				return;
			case 2: {
				byte[] data = readResourceBytes(0, false);

				// skip the text blocks of the preceding languages
				for (int i = 0; i < chunkCount; i++) {
					int chunkSize = readUnsignedShort(data);
					lastPanel += chunkSize;
				}

				readUnsignedShort(data);
				int textLength;
				menuLabels = new String[textLength = readUnsignedShort(data)];
				byte[] text = new byte[textLength];
				System.arraycopy(data, lastPanel, text, 0, textLength);
				lastPanel += textLength;
				readUnsignedShort(data);
				int stringCount;
				// The string count is 16-bit little-endian, low byte first: bytes 05 00 give 5.
				// From here on lastPanel is the read position in data.
				stringOffsets = new short[stringCount = data[lastPanel++] & 255 | (data[lastPanel++] & 255) << 8];

				// Only count-1 end offsets are stored. The last end is set to the text length, so
				// the final string runs to the end of the block.
				for (int i = 0; i < stringCount - 1; i++) {
					stringOffsets[i] = (short)((data[lastPanel++] & 255) + ((data[lastPanel++] & 255) << 8));
				}

				stringOffsets[stringCount - 1] = (short)textLength;

				// decode each UTF-8 string of the table
				for (int index = 0; index < stringCount; index++) {
					// Each string starts at the previous string's end offset. The & 0xFFFF reads
					// the short as unsigned, so offsets up to 65535 work.
					int start = index == 0 ? 0 : stringOffsets[index - 1] & '\uffff';
					int length;
					// One byte after each string is skipped. With ends 4 and 9, string 0 is bytes
					// 0..2 and string 1 is bytes 4..7. An empty string leaves its label null.
					if ((length = (stringOffsets[index] & '\uffff') - start - 1) != 0) {
						try {
							StringBuffer buffer = new StringBuffer(length / 2 + 2);
							int pos = start;

							while (pos < start + length) {
								if ((text[pos] & 128) == 0) {
									buffer.append((char)(text[pos++] & 255));
									continue;
								}

								// A two-byte sequence: C3 A9 gives (3 << 6) | 41 = 0xE9. Java
								// evaluates the left pos++ first, so the bytes are read in order.
								if ((text[pos] & 224) == 192) {
									if (pos + 1 < start + length && (text[pos + 1] & 192) == 128) {
										buffer.append((char)((text[pos++] & 31) << 6 | text[pos++] & 63));
										continue;
									}

									// A truncated or bad sequence, or any four-byte lead, throws.
									// The catch below then leaves that label null and moves on to
									// the next string.
									throw new Exception();
								}

								if ((text[pos] & 240) != 224) {
									throw new Exception();
								}

								if (pos + 2 >= start + length
									|| (text[pos + 1] & 192) != 128
									|| (text[pos + 2] & 192) != 128) {
									throw new Exception();
								}

								buffer.append((char)((text[pos++] & 15) << 12 | (text[pos++] & 63) << 6 | text[pos++] & 63));
							}

							menuLabels[index] = buffer.toString();
						} catch (Exception e) {
						}
					}
				}
				break;
			}
			case 3: {
				images = new Image[2];
				byte[] data;
				int imageLength = readUnsignedShort(data = readResourceBytes(1, false));
				lastPanel = 0;
				images[0] = readImage(data);
				images[1] = recolorPng(data, 2, imageLength, 1, 16711680);
				// Each colour entry is 6 bytes: a 2-byte code and 4 bytes. The table is indexed
				// directly by code, so every code must be at most the following maximum.
				int entryCount = readUnsignedShort(data) / 6;
				colorTable = new byte[readUnsignedShort(data) + 1][4];

				for (int i = 0; i < entryCount; i++) {
					int code = readUnsignedShort(data) & '\uffff';
					colorTable[code][0] = readByte(data);
					colorTable[code][1] = readByte(data);
					colorTable[code][2] = readByte(data);
					colorTable[code][3] = readByte(data);
					if (code == 32) {
						highlightColor = colorTable[code][3];
					}
				}
				break;
			}
			case 4: {
				byte[] data = readResourceBytes(2, false);

				for (int i = 0; i < 8; i++) {
					iconImages[i] = readImage(data);
				}
				break;
			}
			case 8:
			case 12: {
				byte[] data = readResourceBytes(6, false);
				if (step == 12) {
					demoImage = recolorPng(data, 2, data.length - 2, 0, 22923);
				}

				if (step == 8) {
					fxBuffer = readImage(data);
					return;
				}
				break;
			}
			case 10:
				imageCount = 4;
				resourceId = 8;
			// Case 10 falls through on purpose. Step 10 fills bank 0 from resource 8 and step 11
			// fills bank 1 from resource 9.
			case 11: {
				if (step == 11) {
					bank = 1;
					imageCount = 4;
					resourceId = 9;
				}

				byte[] data = readResourceBytes(resourceId, false);

				for (; imageIndex < imageCount; imageIndex++) {
					imageBanks[bank][imageIndex] = readImage(data);
				}

				// The fifth slot of each five-entry bank always reuses iconImages[7].
				imageBanks[bank][imageIndex] = iconImages[7];
				return;
			}
			case 13:
				resetResources();
				break;
			default: {
				// Step 5 loads icon 0 from resource 3, and step 6 loads icon 1 from resource 4.
				// From step 9 the resources shift, so step 9 loads icon 4 from resource 7.
				int resourceIndex = 3 + categoryIndex;
				if (step >= 9) {
					resourceIndex = 7 + categoryIndex - 4;
				}

				categoryIcons[categoryIndex] = readImage(readResourceBytes(resourceIndex, false));
				return;
			}
		}
	}

	private static void releaseResources(boolean releaseAll) {
		if (releaseAll) {
			resetResources();
			colorTable = (byte[][])null;
			images = null;

			for (int i = 0; i < 8; i++) {
				iconImages[i] = null;
			}

			iconImages = null;
		}

		for (int i = 0; i < 8; i++) {
			categoryIcons[i] = null;
		}

		if (releaseAll) {
			categoryIcons = null;
			fxBuffer = null;
			demoImage = null;
		}

		// Bank images and category icons are always cleared. After a full release, step 0 must run
		// again before anything is loaded.
		for (int i = 0; i < imageBanks.length; i++) {
			if (imageBanks[i] != null) {
				for (int j = 0; j < imageBanks[i].length; j++) {
					imageBanks[i][j] = null;
				}
			}
		}

		if (releaseAll) {
			imageBanks = (Image[][])null;
		}

		if (releaseAll) {
			stringOffsets = null;
			menuLabels = null;
			imageSizes = null;
			headerText = null;
		}

		System.gc();
	}

	private static boolean handleKey2(int key) {
		if (!endingShown) {
			return true;
		} else {
			switch (pendingState) {
				case 0:
					// dhTimer starts at -1 and the old value is compared, so steps 0..drawIndex
					// are each loaded once, one per call. The next call switches to the
					// interactive state.
					if (dhTimer++ >= drawIndex) {
						resetSelection3();
						pendingState = 1;
					} else {
						loadResource(dhTimer);
					}
					break;
				case 1:
					switch (key) {
						case 3:
						case 21:
							if (isListCategory && cursorIndex > 0) {
								cursorIndex--;
								// levelY is the first visible row. It scrolls up when the cursor
								// leaves the top of the window.
								if (cursorIndex - levelY < 0) {
									levelY--;
								}
							}
							break;
						case 5:
						case 23:
							if (categoryCount <= 1) {
								break;
							}

							// This moves to the previous category and wraps from 0 to
							// categoryCount-1. It falls through with leftArrowPressed set, so the
							// case below does not advance the index again.
							if (recordSize-- == 0) {
								recordSize = categoryCount - 1;
							}

							leftArrowPressed = true;
						case 7:
						case 24:
							if (categoryCount <= 1) {
								break;
							}

							if (!leftArrowPressed) {
								if (recordSize++ == categoryCount - 1) {
									recordSize = 0;
								}

								netBusy = true;
							}

							levelY = 0;
							cursorIndex = 0;
							resetSelection3();
							break;
						case 6:
						case 25:
							String target = categoryUrls[recordIndex];
							if (isListCategory) {
								target = textTable[activeSet][cursorIndex];
							}

							if (target != null && target.length() > 0) {
								// The version is appended only when it is known, the base URL has
								// no &ver= yet, and the base URL points at the ads host.
								if (igpVersion.length() > 0 && baseUrl.toLowerCase().indexOf("&ver=") == -1 && baseUrl.toLowerCase().indexOf("ingameads.example") >= 0) {
									target = target + "&ver=" + igpVersion;
								}

								netError = target;
							}
							break;
						case 9:
						case 32:
							if (isListCategory && cursorIndex < activeItemCount - 1) {
								cursorIndex++;
								// levelX rows are visible at once, so the window scrolls down once
								// the cursor passes its last row.
								if (cursorIndex - levelY >= levelX) {
									levelY++;
								}
							}
							break;
						case 26:
							// On the next call everything is released and true is returned, which
							// ends this screen.
							pendingState = 3;
					}
					break;
				case 3:
					releaseResources(true);
					return true;
			}

			return false;
		}
	}

	private static void resetSelection3() {
		recordIndex = categoryIds[recordSize];
		levelKind = 0;
		lastSelected = recordIndex;
		cursorIndex = 0;
		activeItemCount = 0;
		levelY = 0;
		isListCategory = false;
		// "DEL" marks a removed target. Category 7 is treated as having a target regardless.
		hasTarget2 = categoryUrls[recordIndex] != null && categoryUrls[recordIndex].length() > 0 && categoryUrls[recordIndex].compareTo("DEL") != 0;
		highlightFill = 16711680;
		if (recordIndex == 5) {
			activeSet = 0;
			isListCategory = true;
		}

		if (recordIndex == 6) {
			activeSet = 1;
			isListCategory = true;
		}

		if (recordIndex == 7) {
			hasTarget2 = true;
		}

		if (isListCategory) {
			activeItemCount = categoryCounts[activeSet];
		}

		// Bit 1 shows the left soft-key icon and bit 2 the right one, which is always shown.
		if (hasTarget2 || isListCategory) {
			levelKind |= 1;
		}

		levelKind |= 2;
		fxAlpha = 8;
		// Categories 0, 1, 2 and 4 use the compact layout.
		isCompactLayout = recordIndex < 3 || recordIndex >= 4 && recordIndex < 5;
		if (isCompactLayout) {
			fxAlpha = 9;
		}

		layoutPanel();
	}

	private static void layoutPanel() {
		imageLoaded = true;
		// measure only: sets the text width and height
		drawTextById(fxAlpha, null, 0, 0, 3);
		// The panel is the text size plus 4 px of width, centred on the 240x320 screen. A width of
		// 60 gives fxX 64 and fxW 88.
		fxX = imageH + 4;
		fxY = gridRows + 0;
		fxW = 120 - fxX / 2;
		fxH = 160 - fxY / 2;
		int panelY;
		// Non-compact panels sit 10 px above the bottom edge, and compact ones from category 4 up
		// sit 20 px below centre. Compact categories below 4 stay centred.
		if (!isCompactLayout) {
			panelY = 320 - fxY - 10;
		} else {
			if (recordIndex < 4) {
				return;
			}

			panelY = fxH + 20;
		}

		fxH = panelY;
	}

	private static void paintScreen(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		if (!endingShown) {
			return;
		} else {
			switch (pendingState) {
				case 0:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					drawProgressBar(graphics, 160, 180, dhTimer, drawIndex);
					if (headerText != null) {
						if (headerText.trim().equals("")) {
							return;
						}

						graphics.setColor(16777215);
						graphics.setFont(Font.getFont(0, 0, 8));
						graphics.drawString(headerText, 120, 155, 33);
						return;
					}
					break;
				case 1: {
					graphics.setClip(0, 0, 240, 320);
					int topColor = 201756;
					int bottomColor = 35031;
					if (isCompactLayout && recordIndex >= 4) {
						topColor = 16756742;
						bottomColor = 16052737;
					}

					if (recordIndex == 7 || recordIndex == 3) {
						topColor = 16756742;
						bottomColor = 16052737;
					}

					int frameColor = 16777215;
					fillGradientRect(graphics, 0, 0, 240, 320, topColor, bottomColor);
					paintSoftKeyIcons(graphics);
					int iconY = 10;
					int textY = 39;
					int textAnchor = 17;
					int hasIcon = categoryIcons[recordIndex] != null ? 1 : 0;
					if (isCompactLayout) {
						iconY = 15;
						// This needs a non-null icon, which the placeholder from loadResource
						// ensures.
						textY = 160 + (15 + categoryIcons[recordIndex].getHeight()) / 2;
						textAnchor = 3;
					} else if (!isListCategory) {
						textAnchor = 3;
						textY = 160;
					}

					if (recordIndex == 3) {
						if (lastError != null && lastError.length() > 0) {
							textY = 120;
							drawText(lastError, graphics, 120, 220, 3);
						}

						graphics.drawImage(fxBuffer, 120, textY, 3);
					}

					if (recordIndex == 7) {
						graphics.drawImage(demoImage, 120, textY, 3);
						cachedTime = 1;
					}

					if (isListCategory) {
						int rowHeight = Math.max(2 * highlightColor, imageBanks[activeSet][categoryOrder[activeSet][0]].getHeight());
						imageLoaded = true;
						drawTextById(lastSelected, null, 0, 0, 0);
						int listTop = textY + gridRows;
						rowHeight += 8;
						int listSpace = 320 - listTop - 10;
						levelX = activeItemCount;
						// When not every row fits, 28 px is kept for the scroll arrows. With 200
						// px free, rows of 30 and 8 items, 5 rows show.
						if (listSpace / rowHeight < activeItemCount) {
							levelX = (listSpace - 28) / rowHeight;
						}

						int firstRowY = listTop + ((listSpace - levelX * rowHeight) / 2 + 5);
						if (levelX < activeItemCount) {
							if (cursorIndex > 0) {
								drawArrow(graphics, 120, firstRowY - 14, 16, 65535, true, false);
							}

							if (cursorIndex < activeItemCount - 1) {
								drawArrow(graphics, 120, firstRowY + levelX * rowHeight + 14, 16, 65535, true, true);
							}
						}

						int rowY = firstRowY + rowHeight / 2;

						for (int row = levelY; row < levelY + levelX; row++) {
							int item = categoryOrder[activeSet][row];
							graphics.drawImage(imageBanks[activeSet][item], 27, rowY, 6);
							if (item == categoryWeights[activeSet].length - 1) {
								cachedTime = 1;
							}

							drawTextById(categoryWeights[activeSet][item], graphics, 27 + imageBanks[activeSet][item].getWidth() + 2, rowY + 0, 6);
							rowY += rowHeight;
						}

						int selectedRow = cursorIndex - levelY;
						int selectionHeight = rowHeight;
						int selectionY = firstRowY + rowHeight * selectedRow;
						graphics.setColor(frameColor);
						graphics.drawRect(24, selectionY, 192, selectionHeight);
						cachedTime = 1;
					}

					if (hasIcon != 0) {
						graphics.drawImage(categoryIcons[recordIndex], 120, iconY, 17);
					}

					drawTextById(lastSelected, graphics, 120, textY, textAnchor);
					if (isCompactLayout && recordIndex >= 4) {
						drawTextById(22, graphics, 133, 108, 3);
					}

					// The panel blinks, drawn only in the second half of each second.
					if (System.currentTimeMillis() % 1000L > 500L) {
						paintPanel(graphics);
					}

					if (categoryCount <= 1) {
						return;
					}

					// side arrows bounce back and forth
					int bounce = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
					int leftIcon = 1;
					int rightIcon = 3;
					if (leftArrowPressed) {
						leftIcon = 0;
						arrowAnimTick++;
					}

					graphics.drawImage(iconImages[leftIcon], 2 + bounce, 160, 6);
					if (netBusy) {
						rightIcon = 2;
						arrowAnimTick++;
					}

					graphics.drawImage(iconImages[rightIcon], 238 - bounce, 160, 10);
					// A pressed arrow stays highlighted for five paints.
					if (arrowAnimTick > 4) {
						leftArrowPressed = false;
						netBusy = false;
						arrowAnimTick = 0;
					}
					break;
				}
				default:
					break;
			}
		}
	}

	private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean vertical, boolean flipped) {
		int direction = flipped ? -1 : 1;
		// An odd size gives the triangle a centre pixel. A white triangle is drawn first and the
		// coloured one inset inside it, which leaves an outline.
		if (size % 2 == 0) {
			size--;
		}

		int half = size >> 1;
		graphics.setColor(16777215);
		// Unflipped, the tip points up or right, and flipped it points down or left.
		if (vertical) {
			graphics.fillTriangle(x, y, x - half, y + direction * half, x + half, y + direction * half);
		} else {
			graphics.fillTriangle(x, y, x - direction * half, y - half, x - direction * half, y + half);
		}

		graphics.setColor(color);
		if (vertical) {
			graphics.fillTriangle(x, y + direction, x - half + 2, y + direction * half - direction, x + half - 2, y + direction * half - direction);
		} else {
			graphics.fillTriangle(x - direction, y, x - direction * half + direction, y - half + 2, x - direction * half + direction, y + half - 2);
		}
	}

	private static void paintPanel(Graphics graphics) {
		if (hasTarget2) {
			graphics.setColor(highlightFill);
			graphics.fillRect(fxW, fxH, fxX, fxY);
			cachedTime = 1;
			drawTextById(fxAlpha, graphics, 120, fxH + (fxY >> 1) - 1, 3);
		}
	}

	private static void paintSoftKeyIcons(Graphics graphics) {
		if ((levelKind & 1) != 0) {
			graphics.drawImage(iconImages[5], 2, 318, 36);
		}

		if ((levelKind & 2) != 0) {
			graphics.drawImage(iconImages[4], 238, 318, 40);
		}
	}

	public GameCanvas() {
		Display.getDisplay(GloftGREY.instance).setCurrent(this);
		this.setFullScreenMode(true);
		gameThread = new Thread(this);
		gameThread.start();
		String version = ((MIDlet)GloftGREY.instance).getAppProperty("MIDlet-Version");

		// Every other character is read as a digit, so "1.2.3" gives 1, 2, 3. dataBuffer must be
		// allocated before this.
		for (int i = 0; i < version.length(); i += 2) {
			if (i >> 1 < dataBuffer.length) {
				dataBuffer[i >> 1] = version.charAt(i) - 48;
			}
		}
	}

	public static void requestRestore() {
		restorePending = true;
	}

	public final void refresh() {
		// This re-shows the canvas once after requestRestore.
		if (restorePending) {
			restorePending = false;
			Display.getDisplay(GloftGREY.instance).setCurrent(this);
		}

		this.repaint();
	}

	public final void hideNotify() {
		hideTime = System.currentTimeMillis();
		showTime = 0L;
		hiddenDuration = 0L;
		// Hiding pauses the game unless it is in state 7 with a non-negative pauseDelay.
		if (pauseDelay < 0 || gameState != 7) {
			hidden = true;
			startGame2();
			suspendInput(1);
		}
	}

	public final void showNotify() {
		showTime = System.currentTimeMillis();
		hiddenDuration = showTime - hideTime;
		// This is clamped to 0 if the clock went backwards while hidden.
		if (hiddenDuration < 0L) {
			hiddenDuration = 0L;
		}

		if (pauseDelay >= 0 && gameState != 7) {
			pauseRequested = false;
		}

		hidden = false;
	}

	private static void enableTimer() {
		timerEnabled = true;
		resetCounter();
	}

	private static void disableTimer() {
		timerEnabled = false;
	}

	private static void resetCounter() {
		timerCounter = 0;
	}
}
