import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private static void initMenuTimers()
	{
		// -1 marks a timer not yet created, so each timer is allocated once.
		if(flickerTimer == -1)
			flickerTimer = createTimer();
		if(scanTimer == -1)
			scanTimer = createTimer();
	}

	private static void openMenu()
	{
		menuElements[19].setState(0, 0);
		menuElements[20].setState(5 + menuPage, 0);
		// gameState and menuPage are saved before popState and prepareScreen and put back
		// afterwards, so the menu reopens on the same page.
		int k = gameState;
		int l = menuPage;
		popState();
		prepareScreen();
		setState(k, l);
		drawBackground(bufferGraphics, 0, 8);
		byte abyte1[] = menuSheets[7].getFrameData(3, 0);
		byte byte0 = abyte1[0];
		byte byte1 = abyte1[1];
		// 120,160 is the centre of the 240x320 screen; the frame data adds the menu panel's offset
		// from it.
		final int l1 = 120 + byte0;
		final int j2 = 160 + byte1;
		menuX = l1;
		menuY = j2;
		refreshPageState();
		drawMenu();
	}
	
	// Menüyü çizer
	private static void drawMenu()
	{
		menuSheets[7].draw(bufferGraphics, 0, menuX, menuY, 0);
		invalidateScreen();
		switch(menuPage)
		{
			case 0:
			drawMapPage();
			break;
			
			case 1:
			drawInventoryPage();
			break;
			
			case 2:
			drawStatusPage();
			break;
			
			case 3:
			drawJournalPage();
			break;
			
			case 4:
			drawOptionsPage();
			break;
			
			case 5:
			drawZoomedMap();
			break;
			
			default:
			break;
		}
		drawMenuTitle(bufferGraphics);
		requestRepaint();
	}

	// Menüyü çizer
	private static void drawMenuTitle(Graphics p1)
	{
		menuSheets[7].draw(p1, 3, 120, 160, 0);
		byte abyte0[] = menuSheets[7].getFrameData(3, 1);
		byte byte0 = abyte0[0];
		byte byte1 = abyte0[1];
		final int byte3 = 120 + byte0;
		final int byte4 = 160 + byte1;
		int byte2 = menuPage;
		// The zoomed map shares the map page's title icon.
		if(byte2 == 5)
			byte2 = 0;
		setDrawFlags(4);
		iconSheets[0].setFrame(1);
		drawSprite(p1, iconSheets, null, 1, 14 + byte2, 0, byte3, byte4, abyte0[2], abyte0[3], 0, 13 - 10);
		setDrawFlags(0);
		return;
	}

	private static void updateMenu()
	{
		stopAllChannels();
		switch(menuPage)
		{
			case 0:
			updateMapPage();
			break;
			
			case 1:
			updateInventoryPage();
			break;
			
			case 2:
			updateStatusPage();
			break;
			
			case 3:
			updateJournalPage();
			break;
			
			case 4:
			updateOptionsPage();
			break;
			
			case 5:
			updateZoomedMap();
			break;
			
			case 6:
			updateZoomTransition();
			break;
			
			default:
			break;
		}
		
		// && binds tighter than ||, so the first key group exits only from page 1 with
		// quickExitEnabled, while key 0x10000 exits from any page.
		boolean flag = quickExitEnabled && (keysPressed & 0x4020) != 0 && menuPage == 1 || (keysPressed & 0x10000) != 0;
		if(flag)
		{
			suspendInput(1);
			clearPending();
			renderHud();
			popState();
			endSpin();
		} else
		if((keysPressed & 0x1010) != 0)
		{
			// Page 6 is the zoom animation; paging is blocked until it finishes.
			if(menuPage != 6)
			{
				// Left wraps 0 to 4; the zoomed map, page 5, steps back to 4.
				menuPage = menuPage <= 0 ? 4 : menuPage - 1;
				refreshPageState();
				drawMenu();
				menuElements[19].setState(3, 0);
				menuElements[20].setFrame(5 + menuPage);
			}
		} else
		if((keysPressed & 0x2040) != 0)
		{
			if(menuPage != 6)
			{
				// Right wraps 4 to 0; the zoomed map, page 5, moves on to 1 as page 0 would.
				menuPage = menuPage >= 4 ? menuPage == 5 ? 1 : 0 : menuPage + 1;
				refreshPageState();
				drawMenu();
				menuElements[19].setState(4, 0);
				menuElements[20].setFrame(5 + menuPage);
			}
		} else
		if((keysPressed & 0x404) != 0)
		{
			menuElements[19].setState(2, 0);
		} else
		if((keysPressed & 0x900) != 0)
			menuElements[19].setState(1, 0);
		menuElements[19].update();
		menuElements[20].update();
		updateShake();
		updateSpin();
	}
	
	// Menü ekran efekti
	private static void updateShake()
	{
		int abyte0[] = getFrameBounds(menuSheets[7], 0);
		int k = abyte0[2];
		int l = abyte0[3];
		if(effectDirty)
		{
			addClipRect(menuX, menuY, k, l);
			effectDirty = false;
		}
		if(scanActive)
		{
			// scanLineY is 14-bit fixed point, advancing 819/16384 (about 0.05) px per unit of
			// frameTime.
			scanLineY = (int)(scanLineY + 819L * frameTime);
			int i1 = menuY + l - 1;
			// The line runs 50 px past the menu frame's bottom edge so its trailing bands clear
			// the frame before it stops.
			i1 += 50;
			if(scanLineY >> 14 >= i1)
			{
				scanActive = false;
				resetTimer(scanTimer);
			}
		} else
		if(checkTimerElapsed(scanTimer, 3000))
		{
			scanActive = true;
			scanLineY = menuY << 14;
		}
		if(checkTimerElapsed(flickerTimer, 200))
		{
			flickerColor = 0;
			int j1 = nextRandom() % 25;
			flickerColor = insertMasked(flickerColor, 0xff000000, j1);
		}
	}

	private static void renderFrame(Graphics p1)
	{
		if(fullRedraw)
		{
			redrawAll(p1);
			invalidateScreen();
			fullRedraw = false;
		} else
		{
			applyClipRects(p1);
		}
		menuElements[19].draw(p1);
		menuElements[20].draw(p1);
	
		switch(menuPage)
		{
			case 0:
			paintMapMarkers(p1);
			paintMapCursor(p1);
			break;
			
			case 1:
			paintInventoryPage(p1);
			break;
			
			case 2:
			paintStatusPage(p1);
			break;
			
			case 3:
			paintJournalPage(p1);
			break;
			
			case 4:
			paintOptionsPage(p1);
			break;
			
			case 5:
			paintZoomedMarkers(p1);
			break;
			
			case 6:
			paintZoomTransition(p1);
			break;
			
			default:
			break;
		}
		paintScreenEffect(p1);
	}

	// Menü ekran efekti
	private static void paintScreenEffect(Graphics p1)
	{
		int abyte0[] = getFrameBounds(menuSheets[7], 0);
		int i = abyte0[2];
		int j = abyte0[3];
		// Noise appears only when nextRandom() % 100 exceeds 90.
		if(nextRandom() % 100 > 90)
		{
			effectDirty = true;
			int j1 = nextRandom() % 50;
			for(int l1 = 0; l1 < j1; l1++)
			{
				p1.setColor(nextRandom() % 20, nextRandom() % 255, nextRandom() % 255);
				p1.fillRect(menuX + nextRandom() % (i - 2), menuY + nextRandom() % (j - 2), nextRandom() % 2, nextRandom() % 2);
			}

		}
		if(scanActive)
		{
			effectDirty = true;
			p1.setClip(menuX, menuY, i, j);
			int i1 = 1670503;
			int k1 = scanLineY >> 14;
			int i2 = 100;
			// Draws 10 bands of 5 px above the scan line, with strength falling from 100 to 10 in
			// steps of 10; bands are trimmed where they cross the menu frame's top or bottom.
			while(i2 > 0) 
			{
				if(k1 - 5 > menuY - 5 && k1 < menuY + j + 5)
				{
					int k2 = 5;
					int l2 = 5;
					if(k1 - 5 < menuY)
					{
						k2 = k1 - menuY;
						l2 = k2;
					} else
					if(k1 > menuY + j)
					{
						l2 = menuY + j - (k1 - 5);
					}
					i1 = insertMasked(i1, 0xff000000, i2);
					fillFrameBuffer(i1);
					drawTiledBuffer(p1, menuX, k1 - k2, i, l2);
				}
				i2 -= 10;
				k1 -= 5;
				// Each band refills the shared buffer with 0xcc000000, so the buffer always ends
				// in that state after use here.
				fillFrameBuffer(0xcc000000);
			}
			// The full 240x320 clip must be restored or later draws in this frame stay confined to
			// the menu frame.
			p1.setClip(0, 0, 240, 320);
		}
		// Marks the frame dirty so the next updateShake queues a clip rect to redraw over this
		// frame's noise and scan bands.
		effectDirty = true;
		fillFrameBuffer(flickerColor);
		drawTiledBuffer(p1, menuX, menuY, i, j);
		fillFrameBuffer(0xcc000000);
	}

	/**
	 * Floors cycle within 1..2: stepping past 2 wraps to 1 and below 1 wraps to 2. A step of 0
	 * resets to the current area's floor.
	 */
	private static void moveStep(int p1)
	{
		byte byte0;
		if(p1 != 0)
		{
			currentFloor += p1;
			if(currentFloor >= 3)
				byte0 = 1;
			else
			if(currentFloor >= 1)
				return;
			else
				byte0 = 2;
		} else
		{
			byte0 = areaInfo[currentArea][5];
		}
		currentFloor = byte0;
	}
	
	private static void drawMapPage()
	{
		byte abyte0[] = menuSheets[7].getFrameData(3, 0);
		byte byte0 = abyte0[0];
		byte byte1 = abyte0[1];
		int p1 = 120 + byte0;
		int byte3 = 160 + byte1;
		drawMap(bufferGraphics, p1, byte3);
		placeActorMarkers(menuElements[17], p1, byte3, false);
		byte byte2 = areaInfo[currentArea][5];
		byte byte4 = areaInfo[currentArea][6];
		if(byte2 == currentFloor && byte4 >= 0)
			placeObjectMarkers(menuElements[17], p1, byte3, false);
		menuElements[17].setFrame(0);
		positionMarker(menuElements[17], player, currentArea, p1, byte3);
		menuElements[18].setFrame(1);
		if(target != null)
			positionMarker(menuElements[18], target, targetArea, p1, byte3);
	}

	private static void updateMapPage()
	{
		if((keysPressed & 0x404) != 0)
		{
			byte byte0 = 1;
			moveStep(byte0);
			drawMenu();
			requestRepaint();
		} else
		if((keysPressed & 0x900) != 0)
		{
			byte byte1 = -1;
			moveStep(byte1);
			drawMenu();
			requestRepaint();
		} else
		if((keysPressed & 0x4020) != 0)
		{
			byte byte2 = areaInfo[currentArea][5];
			byte byte4 = areaInfo[currentArea][6];
			// Zooming in needs the current area on the viewed floor with a room index of 0 or
			// more, since startZoom reads that room's bounds.
			if(byte2 == currentFloor && byte4 >= 0)
			{
				boolean flag = true;
				startZoom(flag);
			}
		}
		menuElements[17].update();
		menuElements[18].update();
	}

	private static void paintMapMarkers(Graphics p1)
	{
		byte byte0 = areaInfo[currentArea][5];
		byte byte1 = areaInfo[currentArea][6];
		if(target != null)
			if(targetState == 4 || targetState == 0 || targetState == 1 && currentArea != targetArea)
			{
				// The target marker shows only when the target's area lies on the floor being
				// viewed.
				byte byte2 = areaInfo[targetArea][5];
				if(byte2 == currentFloor)
					menuElements[18].draw(p1);
			}
		if(byte0 == currentFloor && byte1 > -1)
			menuElements[17].draw(p1);
	}

	private static void drawMap(Graphics p1, int x, int y)
	{
		byte byte0 = areaInfo[currentArea][5];
		byte byte1 = areaInfo[currentArea][6];
		// A floor of -1 or less draws nothing.
		if(currentFloor > -1)
		{
			menuSheets[7].draw(p1, currentFloor, x, y, 0);
			int i = 0;
			switch(currentFloor)
			{
				case 1:
				i = 2;
				break;
				
				case 2:
				i = 7;
				break;
			}
			
			int l = getFrameCount(menuSheets[7], currentFloor);
			setDrawFlags(4);
			for(int k = 0; k < l; k++)
			{
				byte abyte0[] = menuSheets[7].getFrameData(currentFloor, k);
				iconSheets[0].setFrame(1);
				drawSprite(p1, iconSheets, null, 13, i + k, 0, x + (abyte0[0] & 0xff), y + (abyte0[1] & 0xff), abyte0[2] & 0xff, abyte0[3] & 0xff, 0, 13 - 10);
			}
			setDrawFlags(0);
			menuSheets[7].draw(p1, 12, x, y, 0);
			byte[] abyte1 = menuSheets[7].getFrameData(3, 4);
			setDrawFlags(4);
			iconSheets[0].setFrame(1);
			drawSprite(p1, iconSheets, null, 13, 0 + (currentFloor - 1), 0, 120 + abyte1[0], 160 + abyte1[1], abyte1[2] & 0xff, abyte1[3] & 0xff, 0, 13 - 10);
			// The room grid is drawn only when the current area lies on the viewed floor and has a
			// room index of 0 or more.
			if(byte0 == currentFloor && byte1 >= 0)
			{
				byte abyte2[] = menuSheets[7].getFrameData(3, 8);
				drawSpriteFrame(p1, iconSheets, null, 13, 10, 0, 120 + abyte2[0], 160 + abyte2[1], 0);
				drawRoomGrid(p1, x + getRoomX(menuSheets[7], byte0, byte1), y + getRoomY(menuSheets[7], byte0, byte1), getRoomWidth(menuSheets[7], byte0, byte1), getRoomHeight(menuSheets[7], byte0, byte1));
			}
			setDrawFlags(0);
		}
	}

	private static void positionMarker(Gate marker, Actor actor, int area, int x, int y)
	{
		positionMarkerAt(marker, actor, area, x, y, false, 0, 0);
	}

	// İşaretçiyi aktörün harita üzerindeki konumuna yerleştirir
	private static void positionMarkerAt(Gate marker, Actor actor, int area, int x, int y, boolean scaled, int width, int height)
	{
		int px = actor.body.getX();
		int py = actor.body.getY();
		// Kinds 20, 22 and 23 move the point from the body origin to the centre of their extent,
		// each read from its own params slots.
		switch(actor.kind)
		{
			case 20:
			px += actor.params[2] >> 1;
			py += actor.params[3] >> 1;
			break;
			
			case 22:
			px += actor.params[8] + (actor.params[10] >> 1);
			py += actor.params[9] + (actor.params[11] >> 1);
			break;
			
			case 23:
			px += actor.params[2] >> 1;
			break;
			
			default:
			break;
		}
		int offsetX;
		int offsetY;
		// Scaled mode maps pixel position proportionally onto the zoomed rect; otherwise positions
		// are halved and offset by the area's room on the floor map.
		if(scaled)
		{
			int screenX = toPixels(px);
			int screenY = toPixels(py);
			offsetX = screenX * width / mapData.length;
			offsetY = screenY * height / mapData[0].length;
		} else
		{
			offsetX = toPixels(px) >> 1;
			offsetY = toPixels(py) >> 1;
			byte floor = areaInfo[area][5];
			byte room = areaInfo[area][6];
			if(floor > -1 && room > -1)
			{
				int roomX = getRoomX(menuSheets[7], floor, room);
				int roomY = getRoomY(menuSheets[7], floor, room);
				marker.setPosition(x + offsetX + roomX, y + offsetY + roomY);
				return;
			}
		}
		marker.setPosition(x + offsetX, y + offsetY);
	}

	private static void placeActorMarkers(Gate marker, int x, int y, boolean scaled)
	{
		setMarkerStyle(marker, scaled ? 5 : 4);
		int first = 0;
		int last = areaInfo.length - 1;
		// The zoomed view shows only the current area; the floor view walks every area on the
		// viewed floor.
		if(scaled)
			last = first = currentArea;
		for(int area = first; area <= last; area++)
		{
			if(areaInfo[area][5] == currentFloor)
			{
				if(areaInfo[area][6] >= 0)
				{
					for(int n = 0; n < areaActors[area].length; n++)
					{
						Actor actor = areaActors[area][n];
						if(actor.params[16] == area && actor.params[18] == 31 && actor.body.tileX >= 0 && actor.body.tileY >= 0)
						{
							if(scaled)
								positionMarkerScaled(marker, actor, x, y, zoomState[10] >> 14, zoomState[11] >> 14);
							else
								positionMarker(marker, actor, area, x, y);
							marker.draw(bufferGraphics);
						}
					}
				}
				for(int n = 0; n < areaItems[area].length; n++)
				{
					Actor item = areaItems[area][n];
					if(item.params[12] == 31 && item.body.tileX >= 0 && item.body.tileY >= 0)
					{
						if(scaled)
							positionMarkerScaled(marker, item, x, y, zoomState[10] >> 14, zoomState[11] >> 14);
						else
							positionMarker(marker, item, area, x, y);
						marker.draw(bufferGraphics);
					}
				}
			}
		}
	}

	private static void placeObjectMarkers(Gate marker, int x, int y, boolean scaled)
	{
		setMarkerStyle(marker, scaled ? 7 : 6);
		for(int n = 0; n < areaObjects[currentArea].length; n++)
		{
			Actor object = areaObjects[currentArea][n];
			if(object.kind == 23 && object.params[11] == 1)
			{
				if(scaled)
					positionMarkerScaled(menuElements[17], object, zoomState[8] >> 14, zoomState[9] >> 14, zoomState[10] >> 14, zoomState[11] >> 14);
				else
					positionMarker(marker, object, currentArea, x, y);
				marker.draw(bufferGraphics);
			}
		}
	}

	// Harita hücrelerini ızgara olarak çizer
	private static void drawRoomGrid(Graphics gHud, int x, int y, int width, int height)
	{
		// Cell sizes are kept in 14-bit fixed point and each cell's size is the difference of its
		// floored edges, so the cells tile the rect with no gaps. Example: width 50 over 8 cells
		// gives 6.25 px per cell, so edges fall at 0, 6, 12, 18, 25 and widths run 6, 6, 6, 7.
		final int cellWidth = (width << 14) / mapData.length;
		final int cellHeight = (height << 14) / mapData[0].length;
		int x2 = 0;
		int y2 = 0;
		// The outer index walks across the width and the inner one down the height, so
		// mapData.length is the cell count along x.
		for(int row = 0; row < mapData.length; row++) {
			int nx = x2 + cellWidth;
			for(int col = 0; col < mapData[row].length; col++) {
				int ny = y2 + cellHeight;
				final int state = mapData[row][col];
				// A cell counts as visited when either bit 1 or bit 2 is set.
				final boolean stepped = (state & 6) != 0;
				gHud.setColor(stepped ? 1665639 : 36956);
				int p6 = x + (x2 >> 14);
				int p7 = y + (y2 >> 14);
				gHud.fillRect(p6, p7, (nx >> 14) - (x2 >> 14), (ny >> 14) - (y2 >> 14));
				y2 = ny;
			}
			x2 = nx;
			y2 = 0;
		}
		gHud.setColor(831605);
		gHud.drawRect(x, y, width - 1, height - 1);
	}

	private static void positionMarkerScaled(Gate marker, Actor actor, int x, int y, int width, int height)
	{
		positionMarkerAt(marker, actor, 0, x, y, true, width, height);
	}

	private static void drawZoomedMap()
	{
		paintZoomTransition(bufferGraphics);
		placeActorMarkers(menuElements[17], zoomState[8] >> 14, zoomState[9] >> 14, true);
		placeObjectMarkers(menuElements[17], zoomState[8] >> 14, zoomState[9] >> 14, true);
		menuElements[17].setFrame(0);
		positionMarkerScaled(menuElements[17], player, zoomState[8] >> 14, zoomState[9] >> 14, zoomState[10] >> 14, zoomState[11] >> 14);
		if(target != null)
			positionMarkerScaled(menuElements[18], target, zoomState[8] >> 14, zoomState[9] >> 14, zoomState[10] >> 14, zoomState[11] >> 14);
	}

	private static void updateZoomedMap()
	{
		if((keysPressed & 0x4020) != 0)
		{
			boolean flag = false;
			startZoom(flag);
		}
		menuElements[17].update();
		menuElements[18].update();
	}
	
	private static void paintZoomTransition(Graphics p1)
	{
		drawRoomGrid(p1, zoomState[0] >> 14, zoomState[1] >> 14, zoomState[2] >> 14, zoomState[3] >> 14);
		if(menuPage == 6)
		{
			// While the rect grows, clip to the current rect; while it shrinks, clip to last
			// frame's larger rect so the area the old grid covered is repainted too.
			if(zoomState[2] >> 14 >= zoomState[16])
				p1.setClip(zoomState[0] >> 14, zoomState[1] >> 14, zoomState[2] >> 14, zoomState[3] >> 14);
			else
				p1.setClip(zoomState[14], zoomState[15], zoomState[16], zoomState[17]);
			drawMenuTitle(p1);
		}
	}
	
	private static void paintZoomedMarkers(Graphics p1)
	{
		if(target != null && currentArea == targetArea && (targetState == 4 || targetState == 0 || targetState == 1))
			menuElements[18].draw(p1);
		menuElements[17].draw(p1);
	}

	// Harita yakınlaştırma geçişini başlatır; true ise odaya yakınlaşır, false ise geri uzaklaşır
	private static void startZoom(boolean flag)
	{
		byte byte0 = areaInfo[currentArea][5];
		byte byte1 = areaInfo[currentArea][6];
		int p1 = getRoomX(menuSheets[7], byte0, byte1);
		int dt = getRoomY(menuSheets[7], byte0, byte1);
		int p2 = getRoomWidth(menuSheets[7], byte0, byte1);
		int p3 = getRoomHeight(menuSheets[7], byte0, byte1);
		byte abyte0[] = menuSheets[7].getFrameData(3, 0);
		int i = abyte0[2] & 0xff;
		int j = abyte0[3] & 0xff;
		// true zooms from the room rect out to the full panel; false runs the reverse and first
		// redraws page 0 beneath it.
		if(flag)
		{
			zoomState[0] = menuX + p1 << 14;
			zoomState[1] = menuY + dt << 14;
			zoomState[2] = p2 << 14;
			zoomState[3] = p3 << 14;
			zoomState[8] = menuX << 14;
			zoomState[9] = menuY << 14;
			zoomState[10] = i << 14;
			zoomState[11] = j << 14;
		} else
		{
			zoomState[0] = menuX << 14;
			zoomState[1] = menuY << 14;
			zoomState[2] = i << 14;
			zoomState[3] = j << 14;
			zoomState[8] = menuX + p1 << 14;
			zoomState[9] = menuY + dt << 14;
			zoomState[10] = p2 << 14;
			zoomState[11] = p3 << 14;
			// menuPage is set to 0 just for this drawMenu; it becomes 6 below.
			menuPage = 0;
			drawMenu();
		}
		zoomState[4] = zoomState[0];
		zoomState[5] = zoomState[1];
		zoomState[6] = zoomState[2];
		zoomState[7] = zoomState[3];
		zoomState[12] = 0;
		menuPage = 6;
		zoomState[13] = 0;
		zoomState[14] = zoomState[0] >> 14;
		zoomState[15] = zoomState[1] >> 14;
		zoomState[16] = zoomState[2] >> 14;
		zoomState[17] = zoomState[3] >> 14;
	}
	
	// Yakınlaştırma animasyonunu ilerletir; ilerleme 400'e ulaşınca tamamlanır
	private static void updateZoomTransition()
	{
		int i = getFrameDelta();
		zoomState[12] += i;
		addClipRect(zoomState[0] >> 14, zoomState[1] >> 14, zoomState[2] >> 14, zoomState[3] >> 14);
		// Keeps the integer rect from two frames back in [18..21] while [14..17] becomes the rect
		// drawn last frame.
		zoomState[18] = zoomState[14];
		zoomState[19] = zoomState[15];
		zoomState[20] = zoomState[16];
		zoomState[21] = zoomState[17];
		zoomState[14] = zoomState[0] >> 14;
		zoomState[15] = zoomState[1] >> 14;
		zoomState[16] = zoomState[2] >> 14;
		zoomState[17] = zoomState[3] >> 14;
		if(zoomState[13] == 0)
			zoomState[13]++;
		// Linear interpolation in 14-bit fixed point over 400 units of accumulated frame delta;
		// zoomState[4..7] is the start rect and [8..11] the end rect. Example: start x 30<<14, end
		// x 10<<14, 200 elapsed gives x 20<<14.
		zoomState[0] = zoomState[4] + (zoomState[12] * (zoomState[8] - zoomState[4])) / 400;
		zoomState[1] = zoomState[5] + (zoomState[12] * (zoomState[9] - zoomState[5])) / 400;
		zoomState[2] = zoomState[6] + (zoomState[12] * (zoomState[10] - zoomState[6])) / 400;
		zoomState[3] = zoomState[7] + (zoomState[12] * (zoomState[11] - zoomState[7])) / 400;
		// Snaps to the exact end rect so rounding never leaves it short. The direction is read
		// from the sign of the x movement: zooming in moves x from menuX plus the room offset back
		// to menuX, which is negative and lands on page 5.
		if(zoomState[12] >= 400)
		{
			zoomState[0] = zoomState[8];
			zoomState[1] = zoomState[9];
			zoomState[2] = zoomState[10];
			zoomState[3] = zoomState[11];
			if(zoomState[8] - zoomState[4] < 0)
			{
				menuPage = 5;
				drawMenu();
			} else
			{
				menuPage = 0;
			}
		}
	}

	private static void setReturnState(int state, int index, int subIndex)
	{
		returnSubIndex = subIndex;
		returnIndex = index;
		returnState = state;
	}

	public static Graphics screenGraphics;
	public static int gameState;
	public static int menuPage;
	public static boolean fullRedraw;
	public static SpriteSheet[] menuSheets;
	public static SpriteSheet[] iconSheets;
	public static Gate[] menuElements;
	public static short[] moveIndex = new short[10];
	public static int tickCount;
	public static boolean running = true;
	public static int nextScreen = -1;
	public static int screenTimer;
	public static boolean soundEnabled = true;
	public static boolean cacheValid = false;
	public static String statusText = null;
	public static int loadProgress;
	public static boolean paused = false;
	public static boolean inputLocked = false;
	public static int delayMillis = 200;
	public static boolean firstFrame = true;
	public static Graphics bufferGraphics;
	public static Image bufferImage;
	public static byte[] resourceData;
	public static short[] frameOffsets;
	public static int selectedIndex;
	public static int scrollOffset;
	public static int stateTimer;
	public static byte loadStep;
	public static int effectTimer;
	public static int effectPhase;
	public static int startTime = (int)System.currentTimeMillis();
	public static int frameCounter;
	public static int elapsedTime;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeed;
	public static int cameraMode;
	public static byte[][] mapData;
	public static Actor[][] areaItems;
	public static Actor[][] areaActors;
	public static Actor[][] areaObjects;
	public static Actor player;
	public static byte[][] areaInfo;
	public static int currentArea;
	public static int pendingArea = -1;
	public static int areaCount;
	public static byte[][] saveData = (byte[][])null;
	public static boolean effectDirty;
	public static int scanLineY;
	public static boolean scanActive = false;
	public static int flickerColor;
	public static int flickerTimer = -1;
	public static int scanTimer = -1;
	public static int returnIndex = -1;
	public static int returnSubIndex = -1;
	public static boolean quickExitEnabled;
	public static int[] zoomState = new int[22];
	public static int currentFloor;
	public static int menuX;
	public static int menuY;
	public static int returnState = -1;
	public static int cursorX;
	public static int cursorY;
	public static int cursorIndex;
	public static int listOffset;
	public static int listSize;
	public static int itemCount;
	public static int selectedItem;
	public static int scoreValue;
	public static int goldAmount;
	public static int healthValue;
	public static int maxHealth;
	public static int energyValue;
	public static int maxEnergy;
	public static int levelValue;
	public static int experienceValue;
	public static int lastSelected = -1;
	public static int hintIndex;
	public static int targetArea;
	public static Actor target;
	public static int targetState;
	public static long frameTime;
	public static int keysPressed;
}
