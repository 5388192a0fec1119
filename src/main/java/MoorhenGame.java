/*
 * Runs the game as a state machine on the calling thread. runGame loads assets and plays the
 * intro, splash and title. It then cycles between the menu, a timed shooting round and high-score
 * name entry, while render draws whichever screen renderState selects. Within this class, state
 * and renderState change only through setState, which also clears the key state. During a round,
 * sprites are driven by a small bytecode interpreter, runScript, reading blocks that loadScript
 * packs into one byte pool. Those scripts feed back into score, buttonFlags, timeLeft and new
 * sprites, all kept in static fields shared by the loop and render.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoorhenGame
{
	public static final byte[] introData 	= {0,53,5,3,16,0,17,2,4};
	public static final byte[] labelData 	= {2,40,5};
	public static byte[] bannerData 		= {0,74,3,5,9,11};
	public static final byte[] pauseData 	= {1,40,5,1};
	public static final byte[] creditsData 	= {1,40,5,15};
	/**
	 * Entries 4 and 5 are rewritten by showGameOver before each use, so this array is deliberately
	 * not final.
	 */
	public static byte[] endGameData 		= {0,50,4,12,5,9,4};

	private static GameCanvas 	engine;
	public static boolean 		running,looping,renderEnabled,busy,gameEnded,blinkFlag;
	public static int 			buttonFlags,state,renderState,loadProgress;
	private static int 			introProgress=0;
	/**
	 * tiltX is fixed point with 8 fractional bits: runScript shifts it right by 8 to get pixels.
	 * bobIndex indexes bobOffsets, and index 0 means no shake.
	 */
	public static int 			tiltX,playerX,playerY,bobIndex,hitTimer,blinkTimer,shotCooldown,ammo,timeLeft,score;
	public static Image 		logoImage,menuImage,splashImage,introImage,titleImage;
	public static int 			titleY,titleTargetY;
	public static int[] 		skyColors;
	public static int 			pendingBonus,bonusTimer;
	/**
	 * Vertical shake offsets, read from a high index down to 0. The title bounce starts at the
	 * last entry, and a hit starts two entries earlier.
	 */
	private static int[] 		bobOffsets = {0,-1,1,-1,2,-2,2,-2,3,-3,7,-5,6,-7,9,9};

	private static int 			drawX,glyphFrame;
	private static boolean 		negative;
	public static int 			velX,velY;
	public static boolean 		leftHeld,rightHeld,upHeld,downHeld;
	private static int 			scoreIndex,cursorPos,letterIndex,lastKey;
	private static char 		currentChar;
	private static StringBuffer nameBuffer;
	private static int 			upperCase,cursorDelay;

	// characters cycled through per keypad key, upper case row followed by lower case row
	public static final char[][] keypadChars = {
			{'.',',','\'','?','!','"','1','-','(',')','@','/',':','_'},
			{'.',',','\'','?','!','"','1','-','(',')','@','/',':','_'},
			{'A','B','C','2','\u00c4','\u00c6','\u00c5','\u00c0','\u00c1','\u00c2','\u00c3','\u00c7'},
			{'a','b','c','2','\u00e4','\u00e6','\u00e5','\u00e0','\u00e1','\u00e2','\u00e3','\u00e7'},
			{'D','E','F','3','\u00c8','\u00c9','\u00ca','\u00cb','\u00d0'},
			{'d','e','f','3','\u00e8','\u00e9','\u00ea','\u00eb','\u00f0'},
			{'G','H','I','4','\u00cc','\u00cd','\u00ce','\u00cf'},
			{'g','h','i','4','\u00ec','\u00ed','\u00ee','\u00ef'},
			{'J','K','L','5'},
			{'j','k','l','5'},
			{'M','N','O','6','\u00d6','\u00d8','\u00d2','\u00d3','\u00d4','\u00d5','\u00d1'},
			{'m','n','o','6','\u00f6','\u00f8','\u00f2','\u00f3','\u00f4','\u00f5','\u00f1'},
			{'P','Q','R','S','7','\u00df'},
			{'p','q','r','s','7','\u00df'},
			{'T','U','V','8','\u00d9','\u00da','\u00db','\u00dc'},
			{'t','u','v','8','\u00f9','\u00fa','\u00fb','\u00fc'},
			{'W','X','Y','Z','9','\u00dd','\u00de'},
			{'w','x','y','z','9','\u00fd','\u00fe'},
			{' ','0'},
			{' ','0'}
	};

	private static int 			keyHoldTimer;
	private static int 			cursorX,cursorY,nameY;
	/**
	 * Block pool filled by loadScript: scriptOffsets[n] is the start of block n inside
	 * scriptBytes, and scriptWritePos is the next free byte.
	 */
	private static byte[] 		scriptBytes;
	private static short[] 		scriptOffsets;
	private static byte 		scriptCount;
	private static short 		scriptWritePos;
	private static boolean 		scriptRunning;
	private static byte 		scriptBlock;
	/**
	 * Interpreter registers shared by runScript and readShort: the current block, its base offset,
	 * the read position, the decoded opcode and the last loaded or random value.
	 */
	private static short 		scriptPos,scriptBase,opcode,lastValue,tempHigh,tempLow;

	/**
	 * Read in groups of eight by spawnSprites, giving one hit rectangle and one attack rectangle
	 * per group; the 40 entries make five sprites.
	 */
	private static short[] spawnData = {
			0,62,348,95,0,0,10,12,29,0,87,17,57,18,61,41,0,48,77,62,
			78,50,263,62,119,31,190,49,168,19,195,31,315,0,350,21,321,50,347,62
	};

	/**
	 * Each pass of the outer loop runs one state to completion, and that state picks the next one
	 * through setState. The order is 0, 2, 1, 3, 4, then 5 or 3, with 5 also returning to 3. The
	 * method returns only when running is cleared, for example by holding key 22 during a round.
	 */
	public static void runGame()
	{
		engine = MoorhuhnX.platform;
		running = true;
		setState(0,0,false);
		while(running)
		{
			switch(state)
			{
			case 0:
				try { introImage = Image.createImage("/x.png"); } catch(Exception e){}
				renderEnabled = true;
				loadProgress = 0;
				// Loading runs on this thread while the engine thread, at maximum priority, keeps
				// drawing the loading curtain. drawCurtain is the only code here that advances
				// introProgress.
				Thread thread = new Thread(engine);
				thread.setPriority(10);
				thread.start();
				GameScreen.loadAll(); initScript();
				loadProgress++; loadScript("moorhen.scr");
				loadProgress++; GameResources.loadAssets();
				while(introProgress <= 43);
				setState(2,2,false);
				// Clearing loopActive and then waiting for the thread to end leaves this thread as
				// the only one ticking and redrawing from here on. introImage is kept because the
				// title screen still draws the curtain.
				engine.loopActive = false;
				while(thread.isAlive());
				thread = null; break;
			case 1:
				byte[] bb = GameScreen.readBinary("mos.png");
				splashImage = Image.createImage(bb,0,bb.length);
				bb = null;
				long t = System.currentTimeMillis()+2000;
				// Passing -1 keeps state 1 and only switches rendering on for the splash image.
				setState(-1,1,true);
				// Both timed screens loop until engine.frameTime reaches a deadline taken from the
				// wall clock, so their length is roughly 2 or 3 seconds whatever the frame rate.
				while(engine.frameTime < t)
				{
					engine.tick();
					engine.redraw();
				}
				setState(3,3,false);
				splashImage = null;
				System.gc();
				break;
			case 2:
				long r = System.currentTimeMillis()+3000;
				bb = GameScreen.readBinary("mh.png");
				titleImage = Image.createImage(bb,0,bb.length);
				bb = null;
				// The title starts one pixel below fully hidden and drops 8 pixels a frame. For a
				// 40-pixel-high image it goes -39, -31, …, 9, then 17, which overshoots 10. At
				// that point it is clamped and the bounce starts from the last bobOffsets entry.
				titleY = -titleImage.getHeight()+1;
				titleTargetY = 10;
				renderEnabled = true;
				while(engine.frameTime < r)
				{
					if(titleY < titleTargetY) titleY += 8;
					if(titleY > titleTargetY)
					{
						bobIndex = bobOffsets.length-1;
						titleY = titleTargetY;
					}
					if(bobIndex > 0) bobIndex--;
					engine.tick();
					engine.redraw();
				}
				setState(1,1,false);
				introImage = null;
				titleImage = null;
				break;
			case 3:
				GameResources.stopSounds();
				bb = GameScreen.readBinary("menu.png");
				menuImage = Image.createImage(bb,0,bb.length);
				bb = null;
				bb = GameScreen.readBinary("logo.png");
				logoImage = Image.createImage(bb,0,bb.length);
				bb = null;
				GameScreen.resetState();
				GameScreen.openMenu(introData,true,null,0);
				looping = true;
				renderEnabled = true;
				try { if(GameScreen.vibrateOn == 0) GameResources.players[0].start(); } catch(Exception e){}
				// Frames only advance while GameCanvas.running is set, and the menu loop exits
				// once looping is cleared.
				while(looping)
				{
					if(GameCanvas.running)
					{
						engine.tick();
						GameCanvas.updateKeys();
						GameScreen.update();
						GameResources.onDestroy();
						engine.redraw();
					}
				}
				menuImage = logoImage = null;
				System.gc();
				setState(4,4,false);
				break;
			case 4:
				GameResources.onResume();
				GameResources.stopSounds();
				bb = GameScreen.readBinary("sky.pal");
				// The palette file stores three bytes per colour in red, green, blue order, and
				// each byte is widened to an opaque ARGB value. For example, the bytes 0x10, 0x20,
				// 0x30 become 0xFF102030. A trailing partial triple is ignored by the integer
				// division.
				skyColors = new int[(int)(bb.length/3)];
				for(int i=0,j=0;i<skyColors.length;i++,j+=3)
				{
					skyColors[i]  = 0xFF000000;
					skyColors[i] |= (bb[j]   & 0xFF) << 16;
					skyColors[i] |= (bb[j+1] & 0xFF) <<  8;
					skyColors[i] |= (bb[j+2] & 0xFF);
				}
				bb = null;
				Sprite.clearAll();
				Sprite.spawn(0,(short)70,(short)10,81920);
				Sprite.spawn(0,(short)100,(short)4,81920);
				Sprite.spawn(0,(short)130,(short)20,81920);
				Sprite.spawn(0,(short)160,(short)5,81920);
				Sprite.spawn(0,(short)190,(short)0,81920);
				Sprite.spawn(0,(short)230,(short)12,81920);
				Sprite.spawn(0,(short)270,(short)21,81920);
				Sprite.spawn(0,(short)330,(short)19,81920);
				Sprite.spawnFromData(1);
				Sprite.spawn(1,(short)125,(short)25,90112);
				Sprite.spawn(1,(short)250,(short)25,90112);
				Sprite.spawnFromData(2);
				Sprite.spawnFromData(3);
				Sprite.spawnFromData(4);
				Sprite.spawn(5,(short)197,(short)49,100352);
				Sprite.spawn(5,(short)213,(short)49,100352);
				Sprite.spawn(5,(short)229,(short)49,100352);
				Sprite.spawn(5,(short)245,(short)49,100352);
				Sprite.spawn(5,(short)261,(short)49,100352);
				Sprite.spawnFromData(6);
				Sprite.spawnFromData(7);
				Sprite.spawnFromData(8);
				Sprite.spawnFromData(9);
				Sprite.spawnFromData(10);
				Sprite.spawn(10,(short)-50,(short)-5,114688);
				Sprite.spawn(10,(short)310,(short)0,114688);
				Sprite.spawnFromData(11);
				Sprite.spawnFromData(12);
				Sprite.spawnFromData(13);
				Sprite.spawnFromData(14);
				Sprite.spawnFromData(15);
				Sprite.spawnFromData(16);
				for(int k=0;k<3;k++)
				{
					Sprite.spawnFromData(17);
					Sprite.spawnFromData(18);
					Sprite.spawnFromData(19);
				}
				for(int k=0;k<3;k++)
				{
					Sprite.spawnFromData(21);
					Sprite.spawnFromData(22);
					Sprite.spawnFromData(23);
				}
				Sprite.spawnFromData(32);
				Sprite.spawnFromData(34);
				Sprite.spawnFromData(35);
				Sprite.spawnFromData(36);
				Sprite.spawnFromData(31);
				Sprite.spawnFromData(38);
				Sprite.spawnFromData(37);
				Sprite.spawnFromData(39);
				Sprite.spawnFromData(48);
				Sprite.spawnFromData(33);
				Sprite.spawnFromData(46);
				Sprite.spawnFromData(47);
				Sprite.spawnFromData(42);
				// Adds the five inactive hit-area sprites built from spawnData after all the
				// scenery sprites.
				spawnSprites();
				gameEnded = false;
				bonusTimer = 0;
				pendingBonus = 0;
				buttonFlags = 0;
				// A short starting cooldown stops a held fire key from shooting on the first
				// frames of the round.
				shotCooldown = 3;
				ammo = 8;
				bobIndex = hitTimer = blinkTimer = score = 0;
				timeLeft = 90;
				velX = velY = 0;
				// The view starts at the left tilt limit that updatePlayer clamps to, with the
				// crosshair centred in the 128 by 96 play area.
				tiltX = -0xC000;
				playerX = 64;
				playerY = 48;
				looping = true;
				setState(4,4,false);
				GameResources.stopSounds();
				while(looping)
				{
					// The round ends when timeLeft is -1 or when looping is cleared, for example
					// by key 22 in updatePlayer.
					if(timeLeft == -1)
					{
						looping = false;
						break;
					}
					if(GameCanvas.running)
					{
						GameCanvas.updateKeys();
						if(!gameEnded)
						{
							engine.tick();
							Sprite.updateAll();
							updatePlayer();
							// When scripts have set all three bits 0, 14 and 16 of buttonFlags,
							// they are cleared together. The player gets 150 points, and
							// blinkTimer starts the "+150" display in render.
							if((buttonFlags & 0x14001) == 0x14001)
							{
								buttonFlags &= ~0x14001;
								blinkTimer = 12;
								score += 150;
							}
							if(bobIndex > 0) bobIndex--;
							if(hitTimer == 0)
							{
								// Bit 8 of buttonFlags, set by scripts, costs 50 points unless a
								// shake is already running. hitTimer then blocks further penalties
								// for 50 frames and clears the bit when it runs out. render shows
								// "-50" while hitTimer is above 30, which is the first 20 frames.
								if((buttonFlags & 0x100) != 0 && bobIndex == 0)
								{
									GameResources.vibrate2(4);
									bobIndex = bobOffsets.length-3;
									hitTimer = 50;
									score -= 50;
									if(score < 0) score = 0;
								}
								if(blinkTimer > 0 && bonusTimer == 0) blinkTimer--;
							}
							else
							{
								hitTimer--;
								if(hitTimer == 0) buttonFlags &= ~0x100;
							}
						}
						else 
						{
							GameScreen.update();
						}
						GameResources.onDestroy();
						renderEnabled = true;
						engine.redraw();
					}
				}
				Sprite.clearList();
				GameResources.stopSounds();
				GameResources.onPause();
				System.gc();
				// A new high score must beat the lowest of the eight entries. Walking up from
				// index 7, each entry the score ties or beats is shifted down one place. For
				// example, with 800 at index 1 and 700 at index 2, a score of 750 stops at index 1
				// and is stored at index 2. Beating the top entry ends with index 0, because index
				// 0 itself is never shifted.
				if(score > GameScreen.scores[7])
				{
					scoreIndex = 7;
					while(scoreIndex >= 0 && score >= GameScreen.scores[scoreIndex])
					{
						if(scoreIndex != 0)
						{
							GameScreen.scores[scoreIndex] = GameScreen.scores[scoreIndex-1];
							GameScreen.playerNames[scoreIndex] = GameScreen.playerNames[scoreIndex-1];
						}
						scoreIndex--;
					}
					scoreIndex++;
					GameScreen.scores[scoreIndex] = (short)score;
					GameScreen.playerNames[scoreIndex] = " ";
					setState(5,5,false);
				}
				else setState(3,3,false);
				break;
			case 5:
				bb = GameScreen.readBinary("menu.png");
				menuImage = Image.createImage(bb,0,bb.length);
				keyHoldTimer = letterIndex = cursorPos = -1;
				currentChar = ' ';
				lastKey = -1;
				nameBuffer = new StringBuffer("");
				cursorX = cursorY = upperCase = 0;
				// Centres one line of text in the 128-pixel screen: with a 12-pixel font, nameY is
				// 58.
				nameY = (128-GameScreen.font.getHeight()) >> 1;
				GameScreen.resetState();
				GameScreen.openMenu(labelData,true,GameScreen.texts[16],16);
				// Scrolls the list so the new entry's row is visible. For example, with 5 visible
				// rows and scoreIndex 6, top moves down by 2.
				if(scoreIndex >= GameScreen.visibleRows)
				{
					GameScreen.top += scoreIndex-GameScreen.visibleRows+1;
					GameScreen.cursor = GameScreen.top;
				}
				blinkFlag = false;
				looping = true;
				renderEnabled = true;
				// The first 10 frames ignore input, so the key that ended the round is not typed
				// into the name.
				cursorDelay = 10;
				while(looping)
				{
					if(GameCanvas.running)
					{
						engine.tick();
						GameCanvas.updateKeys();
						if(cursorDelay != 0) cursorDelay--;
						else updateNameEntry();
						GameResources.onDestroy();
						engine.redraw();
					}
				}
				menuImage = null;
				System.gc();
				GameScreen.saveScores();
				setState(3,3,false);
				break;
			}
		}
		renderEnabled = false;
		GameResources.releaseImages();
	}

	/**
	 * Draws the screen for renderState on a fixed 128 by 128 area. Nothing is drawn while
	 * renderEnabled is false, which setState sets on every state change.
	 */
	public static void render(Graphics g)
	{
		if(!renderEnabled) return;
		int i;
		switch(renderState)
		{
		case 0:
			GameCanvas.setClip(g);
			g.setColor(0xFFFFFFFF);
			g.fillRect(0,0,128,128);
			drawCurtain(g,0);
			GameCanvas.setClip(g);
			break;
		case 1:
			g.setColor(0xFFFFFFFF);
			g.fillRect(0,0,128,128);
			g.drawImage(splashImage,(128-splashImage.getWidth()) >> 1,(128-splashImage.getHeight()) >> 1,Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			GameCanvas.setClip(g);
			g.setColor(0xFFFFFFFF); 
			g.fillRect(0,0,128,128);
			g.drawImage(titleImage,(128-titleImage.getWidth()) >> 1,10+titleY+bobOffsets[bobIndex],Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFF000000);
			// After the title has landed, the curtain is drawn 10 pixels lower.
			if(titleY == titleTargetY) drawCurtain(g,10);
			else drawCurtain(g,0);
			break;
		case 3:
			g.drawImage(menuImage,0,0,Graphics.TOP | Graphics.LEFT);
			if(GameScreen.menuType == 0) g.drawImage(logoImage,((128-logoImage.getWidth()) >> 1)+1,25,Graphics.TOP | Graphics.LEFT);
			GameScreen.render(g);
			break;
		case 4:
			if(!busy)
			{
				
			}
			// The 16-pixel black bands at the top and bottom leave rows 16 to 111 for the play
			// field. This matches the 0 to 96 range that updatePlayer keeps playerY in.
			g.setColor(0xFF000000);
			g.fillRect(0,0,128,16);
			g.fillRect(0,112,128,16);
			// Only every other palette entry is used, each as a 2-pixel band, so entry k starts at
			// row 16+k plus the current shake offset.
			for(int k=0;k<skyColors.length;k+=2)
			{
				g.setColor(skyColors[k]);
				g.fillRect(0,16+k+bobOffsets[bobIndex],128,2);
			}
			Sprite.paintAll(g,0,16+bobOffsets[bobIndex]);
			GameCanvas.setClip(g);
			drawTimer(g,timeLeft);
			// Score digits are drawn right-aligned against x 125. The returned left edge lets the
			// "-50" penalty sit 10 pixels to its left.
			i = drawNumber(g,score,377,128-3,3,true);
			if(hitTimer > 30) drawNumber(g,-50,377,i-10,3,true);
			else if((blinkTimer > 7 || (blinkTimer & 1) == 1) && bonusTimer == 0) drawNumber(g,150,377,128-3,16,true);
			int x = 128-GameResources.getFrameWidth(389)-3;
			i = 128-GameResources.getFrameHeight(389)-3;
			// One ammo glyph per remaining shot is drawn, stepping leftwards from the bottom-right
			// corner.
			for(int j=0;j<ammo;j++)
			{
				GameResources.drawFrame(g,389,x,i);
				x -= GameResources.getFrameWidth(389);
			}
			// The crosshair moves opposite to the shake offset applied to the scene, and is
			// centred on playerX, playerY by its 10-pixel offset.
			if(!gameEnded) GameResources.drawFrame(g,376,playerX-10,(playerY-10)+16-bobOffsets[bobIndex]);
			GameCanvas.setClip(g);
			if(gameEnded) GameScreen.render(g);
			break;
		case 5:
			g.drawImage(menuImage,0,0,Graphics.TOP | Graphics.LEFT);
			if(GameScreen.menuType == 0) g.drawImage(logoImage,((128-logoImage.getWidth()) >> 1)+1,25,Graphics.TOP | Graphics.LEFT);
			GameScreen.drawOutlinedText(g,(upperCase==0)? "ABC" : "abc",0xFF945908,0xFFF7EBDE,4,4,GameScreen.font);
			GameScreen.drawRightText(g,GameScreen.texts[19],0xFF945908,0xFFF7EBDE,128-4,128-GameScreen.font.getHeight(),GameScreen.font);
			if(cursorPos >= 0) GameScreen.drawOutlinedText(g,GameScreen.texts[18],0xFF945908,0xFFF7EBDE,4,128-GameScreen.font.getHeight(),GameScreen.font);
			GameScreen.drawRightText(g,(scoreIndex+1) + ".",0xFF945908,0xFFF7EBDE,23,nameY,GameScreen.font);
			GameScreen.drawOutlinedText(g,GameScreen.playerNames[scoreIndex],0xFF945908,0xFFF7EBDE,23,nameY,GameScreen.font);
			GameScreen.drawRightText(g," " + GameScreen.scores[scoreIndex],0xFF945908,0xFFF7EBDE,128-9,nameY,GameScreen.font);
			// The text cursor shows only after the start delay, while no letter is pending, and on
			// even frames, so it blinks.
			if(cursorDelay == 0 && cursorY != 0 && keyHoldTimer <= 0 && (GameCanvas.frameCounter & 1) == 0)
			{
				g.setColor(0xFF945908);
				g.fillRect(cursorX,cursorY,3,GameScreen.font.getHeight());
				g.setColor(0xFFF7EBDE);
				g.drawLine(cursorX+1,cursorY,cursorX+1,cursorY+(GameScreen.font.getHeight()-2));
			}
			break;
		}
	}

	/**
	 * Draws the loading bar behind the intro image: i is the black bar height, rising with
	 * introProgress. For example, introProgress 44 gives 44*51/90 = 24 pixels. The clip keeps the
	 * grey fade lines and the bar inside the image rectangle.
	 */
	private static void drawCurtain(Graphics g,int y)
	{
		int i = introProgress*51/90,j = -0x1F1F20;
		// introProgress moves by 2 per drawn curtain while it is behind loadProgress, so the bar
		// animates towards the loading level instead of jumping.
		if(introProgress < loadProgress) introProgress+=2;
		if(introImage != null)
		{
			int k = ((128-introImage.getHeight()) >> 1)+bobOffsets[bobIndex]+y+(introImage.getHeight()-i);
			g.setClip((128-introImage.getWidth()) >> 1,((128-introImage.getHeight()) >> 1)+bobOffsets[bobIndex]+y,introImage.getWidth(),introImage.getHeight());
			// five grey lines fading towards black above the loading bar
			while(j != -0x11F1F1F)
			{
				g.setColor(j);
				g.drawLine(0,k,128,k);
				k++;
				j -= 0x333333; 
			}
			g.setColor(0xFF000000);
			g.fillRect(0,k,128,i);
			g.drawImage(introImage,(128-introImage.getWidth()) >> 1,((128-introImage.getHeight()) >> 1)+bobOffsets[bobIndex]+y,Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the remaining time as minutes, separator and two second digits, using digit glyphs
	 * that start at frame 377. The minutes glyph can only be 0 or 1, so t of 75 shows 1, 1, 5.
	 * bonusTimer counts down here, once per drawn frame rather than per game update.
	 */
	private static void drawTimer(Graphics g,int t)
	{
		if(t < 0) t = 0;
		glyphFrame = (t >= 60)? 378 : 377; drawX = 3;
		GameResources.drawFrame(g,glyphFrame,drawX,3);
		drawX += GameResources.getFrameWidth(glyphFrame)+1;
		GameResources.drawFrame(g,387,10,6);
		drawX += GameResources.getFrameWidth(387)+1;
		glyphFrame = (t % 60)/10 + 377;
		GameResources.drawFrame(g,glyphFrame,drawX,3); drawX += GameResources.getFrameWidth(glyphFrame)+1;
		glyphFrame = (t % 60) % 10 + 377;
		GameResources.drawFrame(g,glyphFrame,drawX,3);
		if(bonusTimer > 0)
		{
			bonusTimer--;
			// The bonus stays steady while bonusTimer is above 3, then blinks on even values for
			// its last frames. A tens digit is drawn only when the bonus is 10 or more.
			if(bonusTimer > 3 || (bonusTimer & 1) == 0)
			{
				drawX = 52;
				GameResources.drawFrame(g,19,drawX,6);
				drawX += GameResources.getFrameWidth(19)+1;
				if(pendingBonus/10 != 0)
				{
					glyphFrame = pendingBonus/10 + 377;
					GameResources.drawFrame(g,glyphFrame,drawX,3);
					drawX += GameResources.getFrameWidth(glyphFrame)+1;
				}
				glyphFrame = pendingBonus % 10 + 377;
				GameResources.drawFrame(g,glyphFrame,drawX,3);
			}
		}
	}

	/**
	 * Draws n right-aligned, ending at x, from its least significant digit leftwards, with each
	 * glyph taking its width plus 1 pixel. Returns the new left edge. The do-while makes 0 draw a
	 * single "0". A minus sign, frame d0+11, is vertically centred against the last digit. With
	 * reversed false, nothing is drawn and x is returned unchanged.
	 */
	public static int drawNumber(Graphics g,int n,int d0,int x,int y,boolean reversed)
	{
		if(reversed)
		{
			if(n < 0)
			{
				negative = true;
				n = -n;
			}
			else negative = false;
			do
			{
				glyphFrame = n % 10 + d0;
				x -= GameResources.getFrameWidth(glyphFrame)+1;
				GameResources.drawFrame(g,glyphFrame,x,y);
				n /= 10;
			}
			while(n != 0);
			if(negative)
			{
				x -= GameResources.getFrameWidth(d0+11)+1;
				GameResources.drawFrame(g,d0+11,x,y+((GameResources.getFrameHeight(glyphFrame) >> 1)-(GameResources.getFrameHeight(d0+11) >> 1)));
			}
		}
		return x;
	}

	/**
	 * Returns the width drawNumber uses for the same n and d0, including the minus glyph and the
	 * 1-pixel gaps, so callers can centre a number before drawing it.
	 */
	public static int measureNumber(int n,int d0)
	{
		int i = 0;
		if(n < 0)
		{
			i += GameResources.getFrameWidth(d0+11)+1;
			n = -n;
		}
		do
		{
			glyphFrame = n % 10 + d0;
			i += GameResources.getFrameWidth(glyphFrame)+1;
			n /= 10;
		}
		while(n != 0);
		return i;
	}

	private static void updatePlayer()
	{
		upHeld = false;
		rightHeld = false;
		downHeld = false;
		leftHeld = false;
		// Called once per game frame, so shotCooldown and the velocity steps count in frames.
		if(shotCooldown > 0) shotCooldown--;
		if(GameCanvas.anyHeld(GameCanvas.keyUp))
		{
			// Each held direction changes the velocity by 1 per frame, up to ±4. Velocity eases
			// back towards 0 only on an axis where neither direction is held.
			if(velY > -4) velY--;
			upHeld = true;
		}
		if(GameCanvas.anyHeld(GameCanvas.keyDown))
		{
			if(velY < 4) velY++;
			downHeld = true;
		}
		if(GameCanvas.anyHeld(GameCanvas.keyLeft))
		{
			if(velX > -4) velX--;
			leftHeld = true;
		}
		if(GameCanvas.anyHeld(GameCanvas.keyRight))
		{
			if(velX < 4) velX++;
			rightHeld = true;
		}
		if(GameCanvas.anyPressed(GameCanvas.keyFire))
		{
			// A shot needs ammo and an expired cooldown. With an empty magazine the fire key only
			// vibrates, and it still waits for the same 4-frame cooldown.
			if(ammo > 0 && shotCooldown == 0)
			{
				Sprite.hitTest(playerX,playerY);
				ammo--;
				shotCooldown = 4;
			}
			else if(ammo == 0 && shotCooldown == 0)
			{
				shotCooldown = 4;
				GameResources.vibrate2(2);
			}
		}
		if(GameCanvas.isPressed(12)) showGameOver();
		if(GameCanvas.anyPressed(GameCanvas.keyReload) && ammo != 8)
		{
			GameResources.vibrate2(3);
			ammo = 8;
		}
		if(GameCanvas.isHeld(22))
		{
			looping = false;
			running = false;
		}
		if(!leftHeld && !rightHeld)
		{
			if(velX > 0) velX--;
			if(velX < 0) velX++;
		}
		if(!upHeld && !downHeld)
		{
			if(velY > 0) velY--;
			if(velY < 0) velY++;
		}
		playerX += velX;
		playerY += velY;
		// At full speed on either axis, the crosshair also moves by Sprite.shiftX and
		// Sprite.shiftY.
		if((velX != 0 || velY != 0) && (Math.abs(velX) == 4 || Math.abs(velY) == 4))
		{
			playerX += Sprite.shiftX;
			playerY += Sprite.shiftY;
		}
		// Horizontal movement stops at the edges 0 and 128, while vertical movement wraps between
		// 0 and 96.
		if(playerX > 128)
		{
			playerX = 128;
			velX = 0;
		}
		if(playerX < 0)
		{
			playerX = 0;
			velX = 0;
		}
		if(playerY > 96) playerY = 0;
		if(playerY < 0) playerY = 96;
		// Holding left within 15 pixels of the edge turns the view further the closer the
		// crosshair is. At playerX 5, tiltX drops by 10<<7 = 1280 a frame, stopping at -0xC000.
		// The right side mirrors this with a limit of 0x3C00.
		if(playerX < 15 && leftHeld)
		{
			tiltX -= (15-playerX) << 7;
			if(tiltX < -0xC000) tiltX = -0xC000;
		}
		else if(playerX > 113 && rightHeld)
		{
			tiltX += (15-(128-playerX)) << 7;
			if(tiltX > 0x3C00) tiltX = 0x3C00;
		}
	}

	/**
	 * Freezes the round: while gameEnded is set, runGame only updates the menu opened here.
	 * Entries 4 and 5 of the menu data are first offset by the current vibrateOn and soundOn
	 * values.
	 */
	public static void showGameOver()
	{
		gameEnded = true;
		endGameData[4] = (byte)(5+GameScreen.vibrateOn);
		endGameData[5] = (byte)(9+GameScreen.soundOn);
		GameScreen.openMenu(endGameData,true,null,0);
	}

	/**
	 * Passing -1 for state or renderMode keeps the current value. Rendering is always set to
	 * renderOn, and the key state is cleared so presses from the previous screen do not carry
	 * over.
	 */
	private static void setState(int state,int renderMode,boolean renderOn)
	{
		if(renderMode != -1) MoorhenGame.renderState = renderMode;
		if(state != -1) MoorhenGame.state = state;
		MoorhenGame.renderEnabled = renderOn;
		busy = false;
		GameCanvas.clearKeys();
	}

	/**
	 * Multi-tap text entry: each digit key cycles through its keypadChars row while its 10-frame
	 * hold timer runs. When the timer runs out, the pending letter is committed by setting
	 * currentChar to 0, and later letters come from the lower-case rows. The edited name is copied
	 * into playerNames every frame, so render shows it immediately.
	 */
	private static void updateNameEntry()
	{
		if(keyHoldTimer > 0)
		{
			keyHoldTimer--;
			if(keyHoldTimer == 0)
			{
				currentChar = 0;
				upperCase = 1;
			}
		}
		// Digit keys 1 to 9 use keypadChars rows 0 to 8 of each case pair, and key 0 uses row 9,
		// the space row.
		handleKeyPress(1,0); handleKeyPress(2,1);
		handleKeyPress(3,2);
		handleKeyPress(4,3); handleKeyPress(5,4);
		handleKeyPress(6,5);
		handleKeyPress(7,6);
		handleKeyPress(8,7); handleKeyPress(9,8);
		handleKeyPress(0,9);
		if(GameCanvas.isPressed(20) || GameCanvas.isPressed(12))
		{
			// With a committed letter, delete removes the character under the cursor and steps
			// back. With a letter still pending, it only drops that letter and keeps the cursor in
			// place.
			if(cursorPos != -1)
			{
				if(currentChar == 0)
				{
					if(cursorPos < nameBuffer.length()) nameBuffer.deleteCharAt(cursorPos);
					cursorPos--;
					lastKey = -1;
				}
				else
				{
					currentChar = 0;
					lastKey = -1;
					if(cursorPos < nameBuffer.length()) nameBuffer.deleteCharAt(cursorPos);
				}
			}
		}
		// At most ten positions can be typed, and once the cursor reaches 9 it is drawn after the
		// first nine characters.
		if(cursorPos < 9)
		{
			cursorX = 24+GameScreen.font.stringWidth(nameBuffer.toString());
		}
		else
		{
			cursorX = 24+GameScreen.font.stringWidth(nameBuffer.toString().substring(0,9));
		}
		cursorY = nameY;
		if(GameCanvas.isPressed(11)) upperCase = 1-upperCase;
		if(GameCanvas.isPressed(19) || GameCanvas.isPressed(14) || 
		   GameCanvas.isPressed(13))
		{
			looping = false;
		}
		// A pending letter replaces the character at the cursor, or is appended when the cursor is
		// at the end.
		if(cursorPos != -1 && currentChar != 0)
		{
			if(nameBuffer.length() > cursorPos)
			{
				nameBuffer.deleteCharAt(cursorPos);
				nameBuffer.insert(cursorPos,currentChar);
			}
			else nameBuffer.append(currentChar);
		}
		GameScreen.playerNames[scoreIndex] = nameBuffer.toString();
	}

	/**
	 * Repeating the same key before its hold timer reaches 0 cycles to the next character and
	 * wraps at the row end. Any other key, or the same key after the timer has expired, moves to a
	 * new position (capped at 9) and starts from the row's first character. The row is (mapping <<
	 * 1) + upperCase, so even rows are upper case and odd rows lower case.
	 */
	private static void handleKeyPress(int keyCode,int mapping)
	{
		if(GameCanvas.isPressed(keyCode))
		{
			if(lastKey == keyCode && keyHoldTimer != 0)
			{
				letterIndex++;
				if(letterIndex == keypadChars[(mapping << 1)+upperCase].length) letterIndex = 0;
				currentChar = keypadChars[(mapping << 1)+upperCase][letterIndex];
				keyHoldTimer = 10;
			}
			else
			{
				if(cursorPos != -1) ;
				if(cursorPos < 9) cursorPos++;
				keyHoldTimer = 10;
				lastKey = keyCode;
				currentChar = keypadChars[(mapping << 1)+upperCase][0];
				letterIndex = 0;
			}
		}
	}

	/**
	 * Must run before any loadScript call. It replaces the pool with an empty 4096-byte buffer and
	 * room for 255 block offsets, so earlier blocks are lost.
	 */
	public static void initScript()
	{
		scriptBytes = null;
		scriptOffsets = null;
		System.gc();
		scriptBytes = new byte[4096];
		scriptOffsets = new short[255];
		scriptWritePos = scriptCount = 0;
	}

	/**
	 * The file is a signed count byte, then for each block a signed length byte followed by that
	 * many bytes, appended to the pool. Returns the number of the first block loaded. For example,
	 * the first file with 3 blocks returns 0, and a second file with 2 blocks returns 3.
	 */
	public static byte loadScript(String filename)
	{
		byte[] data = GameScreen.readBinary(filename);
		short pos = 0;
		byte count = data[pos++];
		for(int n=0;n<count;n++)
		{
			byte b = data[pos++];
			scriptOffsets[scriptCount] = scriptWritePos;
			for(int i=0;i<b;i++) scriptBytes[scriptWritePos++] = data[pos++];
			scriptCount++;
		}
		data = null;
		System.gc();
		return (byte)(scriptCount - count);
	}

	// runs the sprite's script until it yields a frame, stops or removes the sprite
	public static void runScript(Sprite sprite)
	{
		try
		{
			scriptRunning = true;
			scriptBase = 0;
			sprite.visible = true;
			// A sprite's resume point is its block, stored relative to animId in currentChar, and
			// the low byte of animTimer as the position. Both are written back after the loop.
			scriptBlock = (byte)(sprite.currentChar + sprite.animId);
			scriptPos = (short)(sprite.animTimer & 0xFF);
			scriptBase = scriptOffsets[scriptBlock];
			do
			{
				opcode = scriptBytes[scriptBase+scriptPos++];
				opcode &= 0xFF;
				// Opcodes 0x00 to 0x7F switch the sprite type and end this run. 0x80 to 0x9F set
				// the frame from the low 5 bits, and 0xA0 to 0xAF set stateTimer from the low 4
				// bits. Opcodes without a case consume only their own byte.
				if((opcode & 0x80) == 0)
				{
					sprite.setType(opcode & 0x7F);
					scriptRunning = false;
				}
				else if(opcode >= 0x80 && opcode <= 0x9F)
				{
					sprite.frameIndex = (byte)(opcode & 0x1F);
				}
				else if(opcode >= 0xA0 && opcode <= 0xAF)
				{
					sprite.stateTimer = (byte)(opcode & 0x0F);
				}
				else
				{
					// Cases ending in continue skip the relative jump below. Only 0xC0, an
					// unconditional jump, and 0xC3 reach it. 0xC3 is a counted loop: it skips its
					// offset byte when animSaved is 0, and otherwise decrements animSaved and
					// jumps.
					switch(opcode)
					{
					case 0xBD: GameResources.vibrate2(scriptBytes[scriptBase+scriptPos++]); continue;
					case 0xBE: sprite.animFrame += scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xBF: sprite.animFrame = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xC0: break;
					case 0xC1: sprite.animSaved = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xC2: sprite.animSaved = (byte)(lastValue & 0xFF); continue;
					case 0xC3:
						if(sprite.animSaved == 0)
						{
							scriptPos++;
							continue;
						}
						sprite.animSaved--;
						break;
					case 0xC4: sprite.flags &= ~2; continue;
					case 0xC5: sprite.flags |= 2; continue;
					// Stepping back onto the opcode and stopping makes the next run execute it
					// again. So 0xC6 waits while flag bit 1 is set, 0xC7 waits while it is clear,
					// and 0xF2 waits while the sprite is on screen.
					case 0xC6: 
						if((sprite.flags & 2) != 0)
						{
							scriptPos--;
							scriptRunning = false;
						}
						continue;
					case 0xC7: 
						if((sprite.flags & 2) == 0)
						{
							scriptPos--;
							scriptRunning = false;
						}
						continue;
					// 0xC8 jumps when flag bit 1 is set, and 0xC9 when it is clear. Otherwise they
					// skip the offset byte and fall through.
					case 0xC8:
						if((sprite.flags & 2) == 0) scriptPos++;
						else scriptPos += scriptBytes[scriptBase+scriptPos];
						continue;
					case 0xC9:
						if((sprite.flags & 2) != 0) scriptPos++;
						else scriptPos += scriptBytes[scriptBase+scriptPos];
						continue;
					// 0xCA starts the named block from position 0, while 0xCB also reads a start
					// position. Block numbers in the script are relative to the sprite's animId.
					case 0xCA:
						scriptBlock = (byte)(scriptBytes[scriptBase+scriptPos] + sprite.animId);
						scriptPos = 0;
						scriptBase = scriptOffsets[scriptBlock];
						continue;
					case 0xCB:
						scriptBlock = (byte)(scriptBytes[scriptBase+scriptPos++] + sprite.animId);
						scriptPos = scriptBytes[scriptBase+scriptPos];
						scriptBase = scriptOffsets[scriptBlock];
						continue;
					case 0xCC:
						// call: remember the return block, position and loop counter
						sprite.returnBlock = (byte)(scriptBlock - sprite.animId);
						scriptBlock = (byte)(scriptBytes[scriptBase+scriptPos++] + sprite.animId);
						sprite.returnPos = (byte)(scriptPos & 0xFF);
						scriptPos = 0;
						sprite.returnCounter = sprite.animSaved;
						scriptBase = scriptOffsets[scriptBlock];
						continue;
					// Return from 0xCC: only one call level is stored per sprite, so a nested call
					// overwrites the earlier return point.
					case 0xCD:
						scriptBlock = (byte)(sprite.returnBlock + sprite.animId);
						scriptPos = (short)sprite.returnPos;
						sprite.animSaved = sprite.returnCounter;
						scriptBase = scriptOffsets[scriptBlock];
						continue;
					case 0xCE: scriptRunning = false; continue;
					case 0xCF: lastValue = readShort(); continue;
					// Java evaluates the arguments left to right, so the first immediate value is
					// the first argument to randomInt.
					case 0xD0: lastValue = (short)(GameScreen.randomInt(readShort(),readShort()) & 0xFFFF); continue;
					case 0xD1: sprite.setVelX(lastValue); continue;
					case 0xD2: sprite.accelX = lastValue; continue;
					case 0xD3: sprite.setVelY(lastValue); continue;
					case 0xD4: sprite.accelY = lastValue; continue;
					case 0xD5: sprite.setVelX(readShort()); continue;
					case 0xD6: sprite.accelX = readShort(); continue;
					case 0xD7: sprite.setVelY(readShort()); continue;
					case 0xD8: sprite.accelY = readShort(); continue;
					case 0xD9:
						sprite.setVelY(0);
						sprite.setVelX(0);
						sprite.accelY = 0;
						sprite.accelX = 0;
						continue;
					case 0xDA:
						// Adds the signed score byte that follows and spawns a floating score
						// sprite. 0xDD does the same with the value already in animFrame.
						addScore(sprite,scriptBytes[scriptBase+scriptPos++]);
						GameCanvas.anyPressed(80);
						continue;
					case 0xDB: sprite.frameIndex = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xDC: sprite.stateTimer = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xDD:
						addScore(sprite,sprite.animFrame);
						GameCanvas.anyPressed(80);
						continue;
					case 0xDE: sprite.scrollOffsetX = (short)scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xDF: sprite.scrollOffsetY = (short)scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xE0:
						sprite.hitLeft = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.hitRight = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.hitTop = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.hitBottom = (short)scriptBytes[scriptBase+scriptPos++];
						continue;
					case 0xE1:
						sprite.attackLeft = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.attackRight = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.attackTop = (short)scriptBytes[scriptBase+scriptPos++];
						sprite.attackBottom = (short)scriptBytes[scriptBase+scriptPos++];
						continue;
					case 0xE2: sprite.active = false; continue;
					case 0xE3: sprite.active = true; continue;
					case 0xE4: sprite.attackAnimId = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xE5: sprite.hitAnimId = scriptBytes[scriptBase+scriptPos++]; continue;
					case 0xE6: sprite.hideWhenPaused = true; continue;
					case 0xE7: sprite.setType(scriptBytes[scriptBase+scriptPos++] & 0xFF); scriptRunning = false; continue;
					// 0xE9 has no continue, so after reversing velX and speed it also runs 0xE8's
					// toggle of flag bit 0.
					case 0xE9:
						sprite.velX = -sprite.velX;
						sprite.speed = -sprite.speed;
					case 0xE8: sprite.flags ^= 1; continue;
					// Returns without saving the resume point, so the sprite's block and position
					// stay as they were on entry.
					case 0xEA: sprite.markForRemoval(); return;
					case 0xEB: sprite.flags &= ~0x10; continue;
					// 0xEC and 0xED set and clear a buttonFlags bit, and 0xEE and 0xEF branch on
					// it. These are the bits the round loop checks for the 150-point bonus and the
					// 50-point penalty.
					case 0xEC: buttonFlags |= 1 << (scriptBytes[scriptBase + scriptPos++] & 0xFF); continue;
					case 0xED: buttonFlags &= ~(1 << (scriptBytes[scriptBase + scriptPos++] & 0xFF)); continue;
					case 0xEE: 
						if((buttonFlags & (1 << (scriptBytes[scriptBase + scriptPos++] & 0xFF))) == 0) scriptPos++;
						else scriptPos += scriptBytes[scriptBase+scriptPos];
						continue;
					case 0xEF: 
						if((buttonFlags & (1 << (scriptBytes[scriptBase + scriptPos++] & 0xFF))) != 0) scriptPos++;
						else scriptPos += scriptBytes[scriptBase+scriptPos];
						continue;
					case 0xF0: 
						// Spawns at the crosshair in scene coordinates: tiltX >> 8 plus playerX
						// plus 192. At the start tilt of -0xC000 and playerX 64, this gives -192 +
						// 64 + 192 = 64.
						Sprite.addToList(new Sprite(0,44,(tiltX >> 8)+playerX+256-64,playerY,131072,0,-1));
						continue;
					case 0xF1: sprite.setType(256+(scriptBytes[scriptBase+scriptPos++] & 0xFF)); scriptRunning = false; continue;
					case 0xF2: 
						if(sprite.onScreen)
						{
							scriptPos--;
							scriptRunning = false;
						}
						continue;
					case 0xF3: sprite.posX = lastValue << 8; continue;
					case 0xF4: sprite.posY = lastValue << 8; continue;
					case 0xF5: 
						if(GameScreen.randomInt(0,255) <= (scriptBytes[scriptBase+scriptPos++] & 0xFF)) sprite.flags |= 2;
						else sprite.flags &= ~2;
						continue;
					case 0xF6: 
						sprite.flags &= ~1;
						// The flag byte is ORed in after bit 0 is cleared, so it can set bit 0 and
						// other bits but clear none besides bit 0.
						sprite.flags |= scriptBytes[scriptBase+scriptPos++];
						continue;
					// Creates a child at the sprite's position and links the two through
					// parentSprite in both directions. 0xF8 and 0xF9 later break this link.
					case 0xF7:
					{
						Sprite child = Sprite.addToList(new Sprite(0,scriptBytes[scriptBase+scriptPos++],0,0,sprite.dataOffset,264,-1));
						child.posX = sprite.posX;
						child.posY = sprite.posY;
						child.parentSprite = sprite;
						sprite.parentSprite = child;
						continue;
					}
					// Expects a linked partner. If parentSprite is null, the exception ends the
					// run through the catch below, without saving the resume point.
					case 0xF8:
						sprite.flags &= ~0x100;
						sprite.parentSprite.parentSprite = null;
						sprite.parentSprite = null;
						continue;
					case 0xF9:
						// Restarts the linked partner at the given block from position 0 and
						// unlinks both. Without a partner, the block byte is skipped.
						if(sprite.parentSprite != null)
						{
							sprite.parentSprite.flags &= ~0x100;
							sprite.parentSprite.animTimer = 0;
							sprite.parentSprite.currentChar = scriptBytes[scriptBase+scriptPos++];
							sprite.parentSprite.parentSprite = null;
							sprite.parentSprite = null;
						}
						else scriptPos++;
						continue;
					case 0xFA: 
					{
						Sprite child = Sprite.addToList(new Sprite(0,scriptBytes[scriptBase+scriptPos++],0,0,sprite.dataOffset,8,-1));
						child.posX = sprite.posX;
						child.posY = sprite.posY;
						continue;
					}
					// Positions have 8 fractional bits, so lastValue moves the sprite by whole
					// pixels.
					case 0xFB: sprite.posX += lastValue << 8; continue;
					case 0xFC: sprite.posY += lastValue << 8; continue;
					case 0xFD:
						// Adds the following byte as bonus seconds to timeLeft and shows it for 12
						// drawn frames through drawTimer.
						MoorhenGame.bonusTimer = 12;
						pendingBonus = scriptBytes[scriptBase + scriptPos++];
						timeLeft += pendingBonus;
						continue;
					case 0xFE: sprite.stateTimer--; continue;
					// Jumps while stateTimer is nonzero. Together with 0xFE, which decrements it,
					// this forms a countdown loop.
					case 0xFF: 
						if(sprite.stateTimer == 0) scriptPos++;
						else scriptPos += scriptBytes[scriptBase+scriptPos];
						continue;
					default:
						continue;
					}
					// relative jump by the signed offset that follows the opcode
					scriptPos += scriptBytes[scriptBase+scriptPos];
				}
			}
			while(scriptRunning);
			sprite.currentChar = (byte)(scriptBlock - sprite.animId);
			sprite.animTimer = (byte)(scriptPos & 0xFF);
		}
		catch(Exception e){}
	}

	/**
	 * Sets the sprite's displayed value, adds it to the score without letting the total go below
	 * 0, and spawns a popup carrying the value. The popup is centred over the attack box when the
	 * sprite is in its hit animation, and over the hit box otherwise, 20 pixels above the centre.
	 * Half the number's width is added because drawNumber draws leftwards from its x.
	 */
	private static void addScore(Sprite sprite,byte score)
	{
		sprite.animFrame = score;
		MoorhenGame.score += score;
		if(MoorhenGame.score < 0)
		{
			MoorhenGame.score = 0;
		}
		int x = 0;
		int y = 0;
		if(sprite.currentChar == sprite.hitAnimId)
		{
			// Here + binds tighter than >>, so this is the same centre (right + left) / 2 as the
			// other branch.
			x = (sprite.attackRight+sprite.attackLeft >> 1) + (measureNumber(sprite.animFrame,377) >> 1);
			y = (sprite.attackBottom+sprite.attackTop >> 1) - 20;
		}
		else
		{
			x = ((sprite.hitRight+sprite.hitLeft) >> 1) + (measureNumber(sprite.animFrame,377) >> 1);
			y = ((sprite.hitBottom+sprite.hitTop) >> 1) - 20;
		}
		x += (sprite.posX >> 8);
		y += (sprite.posY >> 8);
		Sprite.addToList(new Sprite(0,0,x,y,sprite.dataOffset+1,32,-1)).animFrame = sprite.animFrame;
	}

	/**
	 * Reads a big-endian 16-bit value and advances the position by 2. For example, the bytes 0x01
	 * and 0x2C give 300.
	 */
	private static short readShort()
	{
		tempHigh = scriptBytes[scriptBase + scriptPos++];
		tempLow = scriptBytes[scriptBase + scriptPos++];
		return (short)(((tempHigh & 0xFF) << 8)|(tempLow & 0xFF));
	}

	private static void spawnSprites()
	{
		Sprite spr;
		// Each group of eight values becomes one inactive sprite: hit left, top, right, bottom,
		// then attack left, top, right, bottom.
		for(int i=0;i<spawnData.length;i+=8)
		{
			spr = Sprite.addToList(new Sprite(-1,-1,0,0,114687,2176,0));
			spr.active = false;
			spr.hitLeft = spawnData[i+0];
			spr.hitTop = spawnData[i+1];
			spr.hitRight = spawnData[i+2];
			spr.hitBottom = spawnData[i+3];
			spr.attackLeft = spawnData[i+4];
			spr.attackTop = spawnData[i+5];
			spr.attackRight = spawnData[i+6];
			spr.attackBottom = spawnData[i+7];
		}
	}
}
