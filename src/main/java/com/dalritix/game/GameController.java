/*
 * Runs the game's screen flow. Each update() call measures the frame time, advances whichever
 * screen GameState.screen holds, and asks for the next one through setState, which only records
 * GameState.requestedScreen. Play goes through updatePlay, which dispatches on the scene's phase,
 * passes held input to RaceScene and then calls updateFrame. Input comes from GameCanvas:
 * consumeAction calls take a pending press, isActionDown reads held state, and keyHeld is cleared
 * at the end of each update. pendingScreen and nextScreen record where the options menu and screen
 * 15 return to.
 */
package com.dalritix.game;

import com.dalritix.mm3.mobiles.nokia6600.ImageLoader;
import com.dalritix.shared.TextInput;
import com.dalritix.shared.mobiles.nokia6600.BaseCanvas;
import com.dalritix.shared.mobiles.nokia6600.SoundPlayer;

import javax.microedition.lcdui.Display;

/**
 * update, onEnter and onExit all dispatch on GameState.screen, and GameState.cursor is the
 * cursor of whichever menu is shown.
 */
public class GameController
{
	/**
	 * Set false in the static block. When true, the main menu accepts the hold-to-unlock and
	 * hold-to-reset keys.
	 */
	private static boolean debugMode;
	private RaceScene world;
	public GameCanvas canvas;
	private boolean finished;
	private long startTime;
	/**
	 * The time at which action 5 or 6 began to be held on the main menu in debug mode; 0 means
	 * neither is held.
	 */
	private long holdStart;
	private int frameCount;
	/**
	 * The time of the previous update, used for deltaMs. resetTimer moves it to now so that a
	 * pause is not counted as frame time.
	 */
	private long lastFrameTime;
	/**
	 * The screen that screen 15 returns to. It is 9 when screen 15 is opened from the options
	 * menu, and onExit sets it to 5 when play is left from the pause menu.
	 */
	private int nextScreen;
	/**
	 * The screen the options menu returns to: 4 when opened from the main menu, and 5 via onExit
	 * when play is left from the pause menu.
	 */
	private int pendingScreen;
	/**
	 * The phase seen on the previous play frame. Entering phase 2 or 3 uses it to drop a leftover
	 * action 4 press once.
	 */
	private int prevPhase;
	/**
	 * The handle returned by loadMidi on screen 0; every play and stop call uses it.
	 */
	private int musicId;
	/**
	 * Keeps updateMusic from restarting the track on every frame.
	 */
	private boolean musicPlaying;
	/**
	 * Set by pause and cleared by setState; while it is set, updateMusic leaves the music alone.
	 */
	private boolean paused;
	
	static
	{
		GameController.debugMode=false;
	}
	
	/**
	 * Saved state is loaded before the scene and canvas are built, and the canvas receives the
	 * scene before it becomes the current Display.
	 */
	public GameController(final Display display)
	{
		GameState.loadState();
		this.world=new RaceScene();
		this.world.loadSounds();
		this.canvas=new GameCanvas();
		this.canvas.setWorld(this.world);
		this.startTime=System.currentTimeMillis();
		this.frameCount=0;
		this.lastFrameTime=this.startTime;
		display.setCurrent(this.canvas);
		this.finished=false;
	}
	
	/**
	 * Stores the requested screen in GameState.requestedScreen and lifts the pause so music can restart.
	 */
	public void setState(final int newState)
	{
		GameState.requestedScreen=newState;
		this.paused=false;
	}
	
	public boolean isFinished()
	{
		return this.finished;
	}
	
	public void onEnter()
	{
		switch(GameState.screen)
		{
			case 3:
			{
				// Restarting frameTicks makes the screen's frame count begin at zero.
				ImageLoader.tintImages();
				ImageLoader.getImage(35);
				GameState.frameTicks=0;
				break;
			}
			case 4:
			{
				GameState.cursor=0;
				// Clearing actions keeps a press from the previous screen from also acting on the
				// main menu.
				this.canvas.clearActions();
				break;
			}
			case 5:
			{
				this.stopMusic();
				break;
			}
			case 6:
			{
				this.world.loadStep=0;
				this.stopMusic();
				break;
			}
			case 7:
			{
				// The race list opens on the scene's challengeMode, clamped into this raceType's
				// pathTable row; e.g. challengeMode 5 on a row of 4 entries starts the cursor at
				// 3.
				GameState.cursor=this.world.challengeMode;
				if(GameState.cursor<0)
				{
					GameState.cursor=0;
				}
				else if(GameState.cursor>=GameState.pathTable[this.world.raceType].length)
				{
					GameState.cursor=GameState.pathTable[this.world.raceType].length-1;
				}
				GameState.difficulty=this.getDifficulty(GameState.pathTable[this.world.raceType][GameState.cursor]);
				this.world.phase=0;
				this.canvas.clearActions();
				break;
			}
			case 8:
			{
				GameState.cursor=0;
				break;
			}
			case 9:
			{
				GameState.cursor=0;
				break;
			}
			case 10:
			{
				// This startTime is the credits clock that screen 10 compares with creditCount
				// seconds.
				this.canvas.startTime=System.currentTimeMillis();
				this.canvas.loadCredits();
				break;
			}
			case 19:
			{
				GameState.frameTicks=0;
				break;
			}
		}
	}
	
	public void onExit()
	{
		switch(GameState.screen)
		{
			case 2:
			{
				for(int i=0;i<GameState.introImages.length;++i)
				{
					ImageLoader.unloadImage(GameState.introImages[i]);
				}
				break;
			}
			case 3:
			{
				ImageLoader.unloadImage(3);
				break;
			}
			case 5:
			{
				// Leaving play from the pause menu (phase 4) makes both the options menu and
				// screen 15 return to play.
				if(this.world.phase==4)
				{
					this.pendingScreen=5;
					this.nextScreen=5;
				}
				break;
			}
			case 10:
			{
				this.canvas.releaseCredits();
				break;
			}
		}
	}
	
	private void updateMusic()
	{
		if(this.paused)
		{
			return;
		}
		// A hidden canvas stops the track and clears musicPlaying, so the first call after the
		// canvas is shown again restarts it.
		if(!this.canvas.isShown())
		{
			SoundPlayer.stopMidi(this.musicId);
			this.musicPlaying=false;
		}
		else if(!this.musicPlaying)
		{
			SoundPlayer.playMidi(this.musicId,-1);
			this.musicPlaying=true;
		}
	}
	
	public void stopMusic()
	{
		SoundPlayer.stopMidi(this.musicId);
		this.musicPlaying=false;
	}
	
	public void resetTimer()
	{
		this.lastFrameTime=System.currentTimeMillis();
	}
	
	public void update()
	{
		++GameState.frameTicks;
		final long now=System.currentTimeMillis();
		// deltaMs is the time since the previous update, or since the last resetTimer.
		final long deltaMs=now-this.lastFrameTime;
		this.lastFrameTime=now;
		++this.frameCount;
		switch(GameState.screen)
		{
			case 0:
			{
				// Screen 0 runs for a single frame: it asks for screen 1 and loads the menu track
				// that updateMusic plays.
				this.setState(1);
				this.musicId=SoundPlayer.loadMidi("/res/MidtownMenu.mid");
				break;
			}
			case 1:
			{
				// Screen 1 ends on action 4, or once more than 2000 ms have passed since
				// GameState.startTime.
				if(this.canvas.consumeAction(4)||System.currentTimeMillis()-GameState.startTime>2000L)
				{
					this.setState(2);
					break;
				}
				break;
			}
			case 2:
			{
				// One slot passes per 2000 ms, and action 4 moves startTime back to skip a slot.
				// With three introImages entries the screen ends once 8000 ms have elapsed.
				final int imagesToLoad=(int)((System.currentTimeMillis()-GameState.startTime)/2000L);
				if(this.canvas.consumeAction(4))
				{
					GameState.startTime-=2000L;
					break;
				}
				if(imagesToLoad>GameState.introImages.length)
				{
					this.setState(3);
					break;
				}
				break;
			}
			case 3:
			{
				this.updateMusic();
				// keyHeld is cleared at the end of every update, so any key seen during this frame
				// leaves screen 3.
				if(this.canvas.keyHeld)
				{
					this.setState(4);
					break;
				}
				break;
			}
			case 4:
			{
				this.updateMusic();
				// Six entries that wrap at both ends. Selecting entry 0, 1 or 2 sets raceType 1, 3
				// or 2 and opens the race list; 3 opens screen 11, 4 the options menu and 5 the
				// credits.
				if(this.canvas.consumeAction(0))
				{
					--GameState.cursor;
					if(GameState.cursor<0)
					{
						GameState.cursor=5;
					}
				}
				if(this.canvas.consumeAction(1))
				{
					++GameState.cursor;
					if(GameState.cursor>5)
					{
						GameState.cursor=0;
					}
				}
				if(this.canvas.consumeAction(4))
				{
					switch(GameState.cursor)
					{
						case 0:
						{
							this.world.raceType=1;
							this.setState(7);
							break;
						}
						case 1:
						{
							this.world.raceType=3;
							this.setState(7);
							break;
						}
						case 2:
						{
							this.world.raceType=2;
							this.setState(7);
							break;
						}
						case 3:
						{
							this.setState(11);
							break;
						}
						case 4:
						{
							// pendingScreen 4 makes the options menu come back here.
							this.pendingScreen=4;
							this.setState(9);
							break;
						}
						case 5:
						{
							this.setState(10);
							break;
						}
					}
				}
				if(this.canvas.consumeAction(7))
				{
					this.setState(18);
				}
				// Holding action 5 for over 5000 ms sets every unlockState entry to 1 and unlocks
				// every car. Holding action 6 as long clears them, re-opens entries 0 and 1 of
				// rows 0 and 3, and locks every car except car 0. The change repeats on each frame
				// while the key stays held.
				if(GameController.debugMode)
				{
					if(this.canvas.isActionDown(5))
					{
						if(this.holdStart>0L)
						{
							if(System.currentTimeMillis()-this.holdStart>5000L)
							{
								for(int i=0;i<GameState.unlockState.length;++i)
								{
									for(int j=0;j<GameState.unlockState[i].length;++j)
									{
										GameState.unlockState[i][j]=1;
									}
								}
								for(int i=0;i<GameState.carLocked.length;++i)
								{
									GameState.carLocked[i]=false;
								}
							}
							break;
						}
						this.holdStart=System.currentTimeMillis();
						break;
					}
					else if(this.canvas.isActionDown(6))
					{
						if(this.holdStart>0L)
						{
							if(System.currentTimeMillis()-this.holdStart>5000L)
							{
								for(int i=0;i<GameState.unlockState.length;++i)
								{
									for(int j=0;j<GameState.unlockState[i].length;++j)
									{
										GameState.unlockState[i][j]=0;
									}
								}
								for(int i=0;i<2;++i)
								{
									GameState.unlockState[0][i]=1;
									GameState.unlockState[3][i]=1;
								}
								for(int i=1;i<GameState.carLocked.length;++i)
								{
									GameState.carLocked[i]=true;
								}
							}
							break;
						}
						this.holdStart=System.currentTimeMillis();
						break;
					}
					else
					{
						// Releasing both keys sets holdStart back to 0, so the next hold is timed
						// from scratch.
						this.holdStart=0L;
						break;
					}
				}
				break;
			}
			case 5:
			{
				this.updatePlay(deltaMs);
				break;
			}
			case 6:
			{
				// While loadStep is below 4, each update calls loadLevel with the scene picked by
				// raceType and selectedRace, and drops any action 4 press.
				if(this.world.loadStep<4)
				{
					final byte sceneIndex=GameState.pathTable[this.world.raceType][GameState.selectedRace];
					this.world.loadLevel(sceneIndex);
					this.canvas.consumeAction(4);
					break;
				}
				if(this.world.loadStep==4)
				{
					// Once loadStep reaches 4, the canvas is updated and screen 19 waits for a key
					// before the race starts.
					this.canvas.update();
					this.setState(19);
					break;
				}
				break;
			}
			case 7:
			{
				this.updateMusic();
				boolean needsRefresh=false;
				// Race types 0 and 1 share this list: action 3 switches type 1 to 0, action 2
				// switches 0 to 1, and either switch resets the cursor to 0.
				if(this.world.raceType==1)
				{
					if(this.canvas.consumeAction(3))
					{
						this.world.raceType=0;
						GameState.cursor=0;
						needsRefresh=true;
					}
				}
				else if(this.world.raceType==0&&this.canvas.consumeAction(2))
				{
					this.world.raceType=1;
					GameState.cursor=0;
					needsRefresh=true;
				}
				// Clamped on every frame because the row length depends on raceType.
				if(GameState.cursor<0)
				{
					GameState.cursor=0;
				}
				else if(GameState.cursor>=GameState.pathTable[this.world.raceType].length)
				{
					GameState.cursor=GameState.pathTable[this.world.raceType].length-1;
				}
				// consumeAction runs before the bound test, so a press at either end is used up
				// without moving the cursor; this list does not wrap.
				if(this.canvas.consumeAction(0)&&GameState.cursor>0)
				{
					--GameState.cursor;
					needsRefresh=true;
				}
				else if(this.canvas.consumeAction(1)&&GameState.cursor<GameState.pathTable[this.world.raceType].length-1)
				{
					++GameState.cursor;
					needsRefresh=true;
				}
				// difficulty is recomputed only when the cursor or the race type changed.
				if(needsRefresh)
				{
					GameState.difficulty=this.getDifficulty(GameState.pathTable[this.world.raceType][GameState.cursor]);
				}
				if(this.canvas.consumeAction(7))
				{
					this.setState(4);
					break;
				}
				// Only entries with a nonzero unlockState can be picked. Types 0 and 1 then go to
				// screen 16, the other types to car selection on screen 8.
				if(this.canvas.consumeAction(4)&&GameState.unlockState[this.world.raceType][GameState.cursor]!=0)
				{
					GameState.selectedRace=GameState.cursor;
					if(this.world.raceType==0||this.world.raceType==1)
					{
						this.setState(16);
						break;
					}
					this.setState(8);
					break;
				}
				break;
			}
			case 8:
			{
				this.updateMusic();
				if(this.canvas.consumeAction(2)&&GameState.cursor>0)
				{
					--GameState.cursor;
					break;
				}
				if(this.canvas.consumeAction(3)&&GameState.cursor<3)
				{
					++GameState.cursor;
					break;
				}
				if(this.canvas.consumeAction(7))
				{
					this.setState(7);
					break;
				}
				// The cursor runs over 0..3, and a true carLocked entry blocks that choice.
				if(this.canvas.consumeAction(4)&&!GameState.carLocked[GameState.cursor])
				{
					// The chosen race and car are passed to the scene before screen 6 loads it.
					GameState.selectedCar=GameState.cursor;
					this.world.setupRace(this.world.raceType,(byte)GameState.selectedRace);
					this.world.setCarType((byte)GameState.selectedCar);
					this.setState(6);
					break;
				}
				break;
			}
			case 9:
			{
				this.updateMusic();
				switch(GameState.cursor)
				{
					case 0:
					{
						// On row 0 a digit key goes to the name's TextInput, and pending actions 0
						// and 1 are dropped so that the same frame does not also move the cursor.
						if(this.canvas.anyDigitDown())
						{
							final int digit=this.canvas.consumeDigit();
							GameState.playerName.keyPressed(digit);
							this.canvas.consumeAction(0);
							this.canvas.consumeAction(1);
						}
						// Holding action 0 or 1 commits the name, and an empty name is replaced by
						// a new TextInput holding PLAYER.
						if(this.canvas.isActionDown(0)||this.canvas.isActionDown(1))
						{
							GameState.playerName.commit();
							if(GameState.playerName.getText().length()==0)
							{
								GameState.playerName=new TextInput(8,"PLAYER");
							}
							break;
						}
						break;
					}
					case 1:
					{
						// Row 1 flips sound with action 2 or 3, and restarts the menu track when
						// sound is turned back on.
						if(this.canvas.consumeAction(2)||this.canvas.consumeAction(3))
						{
							SoundPlayer.setEnabled(!SoundPlayer.isEnabled());
							if(SoundPlayer.isEnabled())
							{
								SoundPlayer.playMidi(this.musicId,-1);
							}
							break;
						}
						break;
					}
					case 2:
					{
						if(this.canvas.consumeAction(2)||this.canvas.consumeAction(3))
						{
							// Row 2 flips BaseCanvas.running and calls onKeyInput(100,1000) when
							// it becomes true.
							BaseCanvas.running=!BaseCanvas.running;
							if(BaseCanvas.running)
							{
								BaseCanvas.onKeyInput(100,1000);
								break;
							}
							break;
						}
						break;
					}
					case 3:
					{
						if(this.canvas.consumeAction(4))
						{
							// nextScreen 9 brings screen 15 back to this menu.
							this.nextScreen=9;
							this.setState(15);
							break;
						}
						break;
					}
				}
				GameState.playerName.update();
				// Moving the cursor steps over row 2 and wraps at the menuIds length; with four
				// entries, up from 3 lands on 1 and down from 1 lands on 3.
				if(this.canvas.consumeAction(0))
				{
					--GameState.cursor;
					if(GameState.cursor==2)
					{
						--GameState.cursor;
					}
					if(GameState.cursor<0)
					{
						GameState.cursor=TextResources.menuIds.length-1;
					}
				}
				if(this.canvas.consumeAction(1))
				{
					++GameState.cursor;
					if(GameState.cursor==2)
					{
						++GameState.cursor;
					}
					if(GameState.cursor==TextResources.menuIds.length)
					{
						GameState.cursor=0;
					}
				}
				// Leaving saves state and returns to pendingScreen, applying the same empty-name
				// fallback when the cursor is on row 0.
				if(this.canvas.consumeAction(7))
				{
					if(GameState.cursor==0&&GameState.playerName.getText().length()==0)
					{
						GameState.playerName=new TextInput(8,"PLAYER");
					}
					GameState.saveState();
					this.setState(this.pendingScreen);
					break;
				}
				break;
			}
			case 10:
			{
				this.updateMusic();
				// Credits end once the elapsed whole seconds exceed creditCount, or on action 7.
				if((System.currentTimeMillis()-this.canvas.startTime)/1000L>this.canvas.creditCount||this.canvas.consumeAction(7))
				{
					this.setState(4);
					break;
				}
				break;
			}
			case 11:
			{
				// Screens 11, 12 and 13 form a chain: action 3 moves forward, action 2 moves back,
				// and action 4 returns to the main menu.
				this.updateMusic();
				if(this.canvas.consumeAction(4))
				{
					this.setState(4);
					break;
				}
				if(this.canvas.consumeAction(3))
				{
					this.setState(12);
					break;
				}
				break;
			}
			case 12:
			{
				this.updateMusic();
				if(this.canvas.consumeAction(4))
				{
					this.setState(4);
					break;
				}
				if(this.canvas.consumeAction(3))
				{
					this.setState(13);
					break;
				}
				if(this.canvas.consumeAction(2))
				{
					this.setState(11);
					break;
				}
				break;
			}
			case 13:
			{
				this.updateMusic();
				if(this.canvas.consumeAction(4))
				{
					this.setState(4);
					break;
				}
				if(this.canvas.consumeAction(2))
				{
					this.setState(12);
					break;
				}
				break;
			}
			case 15:
			{
				// Either action 7 or action 4 returns to whatever nextScreen holds.
				this.updateMusic();
				if(this.canvas.consumeAction(7)||this.canvas.consumeAction(4))
				{
					this.setState(this.nextScreen);
					break;
				}
				break;
			}
			case 16:
			{
				this.updateMusic();
				// In phase 0, action 4 starts the race with car type 1 for raceType 0 and 0
				// otherwise, then loads it. In any other phase, action 4 goes back to the race
				// list.
				if(this.world.phase==0)
				{
					if(this.canvas.consumeAction(7))
					{
						this.setState(7);
						break;
					}
					if(this.canvas.consumeAction(4))
					{
						this.world.setupRace(this.world.raceType,(byte)GameState.selectedRace);
						this.world.setCarType((this.world.raceType==0)?((byte)1):0);
						this.setState(6);
						break;
					}
					break;
				}
				else
				{
					if(this.canvas.consumeAction(4))
					{
						this.setState(7);
						break;
					}
					break;
				}
			}
			case 17:
			{
				this.updateMusic();
				if(this.canvas.consumeAction(4))
				{
					// After the unlock message, race types 2 and 3 return to the race list and the
					// other types to screen 16.
					this.setState((this.world.raceType==2||this.world.raceType==3)?7:16);
					break;
				}
				break;
			}
			case 18:
			{
				if(!this.canvas.consumeAction(4)&&!this.canvas.consumeAction(4))
				{
					if(this.canvas.consumeAction(7))
					{
						this.setState(4);
						break;
					}
					break;
				}
				else
				{
					// Action 4 sets finished, which isFinished reports.
					this.finished=true;
					break;
				}
			}
			case 19:
			{
				// Once a key arrives, the race clock starts at the current time, the phase is
				// reset to 0, the skid sound plays and play begins.
				if(this.canvas.keyHeld)
				{
					this.world.raceTimer=System.currentTimeMillis();
					this.world.phase=0;
					this.world.playSkid();
					this.setState(5);
					break;
				}
				break;
			}
		}
		// Cleared here so that keyHeld only reflects keys seen since the last update.
		this.canvas.keyHeld=false;
	}
	
	/**
	 * Race type 3 reads raceDifficulties row 0 and type 2 reads row 1; other types get -1.
	 */
	private final int getDifficulty(final int row)
	{
		if(this.world.raceType==3)
		{
			return GameState.raceDifficulties[0][row];
		}
		if(this.world.raceType==2)
		{
			return GameState.raceDifficulties[1][row];
		}
		return -1;
	}
	
	private final void updatePlay(final long deltaMs)
	{
		// Phases 1 and 4 reach the driving controls after the switch. Phases 2, 3 and any other
		// value update the frame and return without them.
		switch(this.world.phase)
		{
			case 1:
			{
				// Driving: handled by the controls below the switch.
				break;
			}
			case 2:
			{
				// On the first frame of phase 2, a pending action 4 is dropped so it is not taken
				// as the confirming press.
				if(this.prevPhase!=2)
				{
					this.canvas.consumeAction(4);
				}
				if(this.canvas.isActionDown(2))
				{
					this.world.coast();
				}
				if(this.canvas.isActionDown(3))
				{
					this.world.steerCenter();
				}
				if(this.canvas.consumeAction(4))
				{
					// Confirming marks the current challenge with 2 in unlockState, then moves
					// challengeMode to the first of the row's first four entries that holds 1. If
					// none holds 1, challengeMode steps to the next index. An infoIndex other than
					// -1 shows screen 17, and state is saved either way.
					GameState.unlockState[this.world.raceType][this.world.challengeMode]=2;
					final int infoIndex=GameState.checkUnlocks(this.world.raceType,this.world.challengeMode);
					int unlockRow;
					for(unlockRow=0;unlockRow<4;++unlockRow)
					{
						if(GameState.unlockState[this.world.raceType][unlockRow]==1)
						{
							this.world.challengeMode=(byte)unlockRow;
							break;
						}
					}
					if(unlockRow==4)
					{
						++this.world.challengeMode;
					}
					if(infoIndex!=-1)
					{
						this.setState(17);
						this.canvas.infoIndex=infoIndex;
					}
					else
					{
						this.setState(this.world.isPractice()?16:7);
					}
					GameState.saveState();
				}
				this.prevPhase=this.world.phase;
				this.world.updateFrame((int)deltaMs);
				return;
			}
			case 3:
			{
				if(this.prevPhase!=3)
				{
					this.canvas.consumeAction(4);
				}
				if(this.canvas.isActionDown(2))
				{
					this.world.coast();
				}
				if(this.canvas.isActionDown(3))
				{
					this.world.steerCenter();
				}
				if(!this.world.isPractice()&&this.canvas.consumeAction(7))
				{
					// Outside practice, action 7 reloads the race with the car type taken from
					// player.distance.
					this.world.setCarType((byte)this.world.player.distance);
					this.setState(6);
					this.prevPhase=this.world.phase;
					this.world.updateFrame((int)deltaMs);
					return;
				}
				if(this.canvas.consumeAction(4))
				{
					if(this.world.isPractice())
					{
						this.setState(16);
					}
					else
					{
						this.setState(7);
					}
				}
				this.prevPhase=this.world.phase;
				this.world.updateFrame((int)deltaMs);
				return;
			}
			case 4:
			{
				// Five entries that wrap at both ends. Entry 0 sets phase 1, 1 reloads the race, 2
				// opens options, 3 opens screen 15, and 4 sets phase 1 and returns to the main
				// menu.
				if(this.canvas.consumeAction(1))
				{
					++GameState.cursor;
					if(GameState.cursor>4)
					{
						GameState.cursor=0;
					}
					break;
				}
				if(this.canvas.consumeAction(0))
				{
					--GameState.cursor;
					if(GameState.cursor<0)
					{
						GameState.cursor=4;
					}
					break;
				}
				if(this.canvas.consumeAction(4))
				{
					switch(GameState.cursor)
					{
						case 0:
						{
							this.world.phase=1;
							break;
						}
						case 1:
						{
							this.world.setCarType((byte)this.world.player.distance);
							this.setState(6);
							break;
						}
						case 2:
						{
							this.setState(9);
							break;
						}
						case 3:
						{
							this.setState(15);
							break;
						}
						case 4:
						{
							this.world.phase=1;
							this.setState(4);
							break;
						}
					}
					break;
				}
				break;
			}
			default:
			{
				this.prevPhase=this.world.phase;
				this.world.updateFrame((int)deltaMs);
				return;
			}
		}
		// Actions 0 and 4 both brake and action 1 accelerates while held. Action 5 or 7 opens the
		// pause menu on its first entry, and action 6 flips the minimap.
		if(this.canvas.isActionDown(0))
		{
			this.world.brake();
		}
		if(this.canvas.isActionDown(1))
		{
			this.world.accelerate();
		}
		if(this.canvas.isActionDown(4))
		{
			this.world.brake();
		}
		if(this.canvas.consumeAction(5)||this.canvas.consumeAction(7))
		{
			this.world.phase=4;
			GameState.cursor=0;
		}
		if(this.canvas.consumeAction(6))
		{
			GameRenderer.showMinimap=!GameRenderer.showMinimap;
		}
		if(this.canvas.isActionDown(2))
		{
			this.world.coast();
		}
		if(this.canvas.isActionDown(3))
		{
			this.world.steerCenter();
		}
		if(this.canvas.isDigitDown(48))
		{
			this.world.player.setOffRoad();
		}
		// Recorded before updateFrame, so a phase change made by updateFrame shows up on the next
		// call as prevPhase differing from phase.
		this.prevPhase=this.world.phase;
		this.world.updateFrame((int)deltaMs);
	}
	
	public void stop()
	{
		this.stopMusic();
		// Stopping mid-race switches to the pause menu, so the next update does not continue
		// driving.
		if(GameState.screen==5&&this.world.phase==1)
		{
			this.world.phase=4;
		}
	}
	
	public void pause()
	{
		// paused keeps updateMusic from restarting the track until setState clears it. Resetting
		// the timer keeps the pause out of the next deltaMs, and clearing actions drops presses
		// made before it.
		this.paused=true;
		this.resetTimer();
		this.canvas.clearActions();
	}
}
