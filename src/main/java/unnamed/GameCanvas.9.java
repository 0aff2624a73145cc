package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	static DataInputStream dataStream = null;

	public static int KEY_BACK = 7;
	public static int MODE_MENU = 5;
	public static int KEY_UP = 1;
	public static int KEY_DOWN = 2;
	public static int KEY_RIGHT = 4;
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static byte cellSize = 18;
	public byte mode;
	private byte subState;
	private int loadStep = 0;
	private int actionIndex2;
	private Image[] tileImages = new Image[4]; // tile graphics
	private Image backgroundImage;
	private static String projectMoon;
	private static String couponStoreName;
	private static String flagStoreName;
	  
	private boolean loading2; 
	private int countdown;
	private String loadTarget;
	private LoadingRepainter loadThread;
	private Sprite background;
	private int battleStep;
	boolean flagB; 
	Inventory gameData; 
	byte[] flags; 
	int coinCount2; 
	int delayCounter;
	boolean canBuy; 
	boolean actionPending; 
	int actionId; 
	int commandStep; 
	int cursorX3;
	int cursorY3;
	boolean battleOver2; 
	Sprite[][] frames; // animation sprites, one row per frame set
	int actionTarget; 
	int bagCapacity;
	byte[][] helpPages; 
	private Image[] buttonImages; 
	private int cachedCount; 
	private byte[] abilityLevels; 
	private boolean hasItemA; 
	private boolean hasItemB; 
	private boolean expBonus; 
	private boolean flagEight; 
	private Image arrowImage; 
	private boolean bagExpanded; 
	private Sprite titleSprite; 
	int currentTrack; // current playing track index
	int dialogCount; // loop repeat count (-1 for infinite)
	int dialogTimer; // total number of tracks
	boolean[] flagList; 
	static Player[] players; 
	VolumeControl[] volumeControls; // volume controls for each track
	boolean musicEnabled; // true if music is disabled
	int volumeLevel; // volume level, scaled by 20 for the player
	int currentMap; 
	int[] counters; 
	Image backBuffer; 
	
	public final int scaleValue(final int from, final int to)
	{
		// Each random term is x * 10 / 100, which is x / 10 rounded down, so draws below ten add
		// nothing to the base of 8.
		final int multiplier = 8 + this.randomInt(11) * 10 / 100 + this.randomInt(11) * 10 / 100;
		int result;
		// halve the difference in tenths and round up any remainder
		final int n = (result = (from - to) * 10 >> 1) % 10 > 0 ? (result + 10) : result;
	    return n / 10 * multiplier / 10;
	}
	  
	static
	{
		GameCanvas.projectMoon = "project_moon";
		GameCanvas.couponStoreName = "project_mooncoupon";
		GameCanvas.flagStoreName = "project_moonspirite";
	}
	
	private void initTitle()
	{
		backBuffer = null;
		loadTitleAssets();
		loadMapImage(loadStep);
		
		if (this.buttonImages[1] == null)
			this.buttonImages[1] = this.loadImage(Constants.uiPath + "/m" + 9);
		
		// Mode 2 is only set after loading; updateScene plays track 0 for it.
		mode = 2;
	}
	
	private void loadTitleAssets() {
		for (byte index = 1; index < 2; ++index) {
			// The null checks keep repeated title entries from reloading images that are already
			// held.
			if (this.tileImages[index] == null) { // check for duplicate load
				this.tileImages[index] = this.loadImage(Constants.uiPath +
						"/t" +
						index);
		    }
		}
		if (Resources.images[170] ==
				null) {
			 Resources.images[170] =
					this.loadImage(Constants.uiPath + "/" + 170);
			}
		if (Resources.images[171] ==
				null) {
			 Resources.images[171] =
					this.loadImage(Constants.uiPath + "/" + 171);
			}
		Resources.loadFrameData(Constants.uiPath + "/title.dat",
				170);
		if (this.titleSprite ==
				null) {
			this.titleSprite = new Sprite(170,
					170);
			this.titleSprite.setPosition(GameCanvas.screenWidth >> 1,
					GameCanvas.screenHeight >> 1);
		}
	}
	
	private void initGame() {
		this.loadLogo();
		Resources.screenWidth = GameCanvas.screenWidth;
		Resources.screenHeight = GameCanvas.screenHeight;
		GameTables.initMapData();
		GameTables.initItemData();
		GameTables.initEquipmentData();
		GameTables.initSkillData();
		GameTables.initMonsterData();
		GameTables.initShopData();
		GameTables.initEventData();
		GameTables.initTextData();
		// These arrays must exist before loadGameAssets, which writes into them.
		Resources.images = new Image[180];
		Resources.frameData = new Item[180];
		this.loadGameAssets();
		// initPlayers sizes its arrays from dialogTimer, so the track count must be set before
		// this call. With zero tracks, playMusic never plays.
		this.initPlayers();
		this.loadCoupon();
	}
	  
	private void loadGameAssets() {
		try {
			this.frames = null;
			this.frames = new Sprite[Constants.frameSetCount][];
			Resources.images[0 + Constants.frameImageBase] = null;
			Resources.images[0 + Constants.frameImageBase] = this.loadImage(Constants.gamePath +
					"/" +
					(0 +
							Constants.frameImageBase));
			Resources.images[6 + Constants.frameImageBase] = null;
			Resources.images[6 + Constants.frameImageBase] = this.loadImage(Constants.gamePath +
					"/" +
					(6 +
							Constants.frameImageBase));
			// Frame set f uses image and frame-data slot f + frameImageBase. Any exception in this
			// block skips every asset after the failing one.
			for (byte frame = 0; frame < Constants.frameSetCount; ++frame) { // load animation frame sets
				Resources.loadFrameData(Constants.gamePath + "/frame" + (frame + 1) + ".dat",
						frame +
						Constants.frameImageBase);
				this.frames[frame] = new Sprite[Constants.frameCounts[frame]];
				for (byte index = 0; index < this.frames[frame].length; ++index) {
					this.frames[frame][index] = new Sprite(frame +
							Constants.frameImageBase,
							frame +
							Constants.frameImageBase);
					this.frames[frame][index].setAction(0);
				}
			}
			this.buttonImages = null;
			this.buttonImages = new Image[2];
			this.buttonImages[0] = this.loadImage(Constants.uiPath + "/m" + 0);
			this.buttonImages[1] = this.loadImage(Constants.uiPath + "/m" + 9);
			Resources.images[148] = null;
			Resources.images[148] = this.loadImage(Constants.gamePath + "/" + 148);
			Resources.loadFrameData(Constants.gamePath + "/" + 152 + ".dat",
					152);
			this.background = null;
			this.background = new Sprite(152,
					152);
			this.arrowImage = null;
			this.arrowImage = this.loadImage(Constants.gamePath + "/" + "arr");
		}
		catch (Exception ex) {
		}
	}
	
	private void loadLogo() {
		try {
			this.backgroundImage = this.loadImage("/mm_ha");
		} catch (Exception ex) {
		}
		
	}
	
	public final Image loadImage(final String name) {
		Image image;
		try {
			// Returns null on any failure, so callers must check the result.
			image = createImage(name, 0);
		} catch (Exception ex) {
			image = null;
			new StringBuffer().append("loadImg pic_").append(name).append(" error").toString();
		}
		return image;
	}
	
	protected final void keyReleased(final int n) {
		this.actionIndex2 = 0;
	}
	
	protected final void keyPressed(final int n) {
		// Only one key is tracked at a time. Codes are stored as absolute values, and a release
		// clears the key to 0.
		this.actionIndex2 = Math.abs(n);
	}
	
	protected final void keyRepeated(final int n) {
		this.keyPressed(Math.abs(n));
	}
	
	final void initPlayers() {
		this.flagList = new boolean[this.dialogTimer];
		players = new Player[this.dialogTimer];
		this.volumeControls = new VolumeControl[this.dialogTimer];
	}
	
	final void playMusic(final int n, final int repeatCount) {
		if (players != null && n < this.dialogTimer) {
			try {
				if (!this.musicEnabled) {
					if (n != this.currentTrack) {
						this.stopMusic();
					}
					// A player is rebuilt only after stopMusic has closed it or when its flagList
					// entry is set. Otherwise the prefetched player is reused.
					if (players[n] == null || this.flagList[n]) {
						players[n] = Manager.createPlayer(this.getClass().getResourceAsStream("music/" +
								n + ".dot"),
								"audio/midi"
								);
						players[n].realize();
						players[n].prefetch();
						this.volumeControls[n] = (VolumeControl) players[n].getControl("VolumeControl");
						// volumeLevel 5 maps to 100, the top of the VolumeControl range.
						this.volumeControls[n].setLevel(this.volumeLevel * 20);
						players[n].addPlayerListener(this);
						this.flagList[n] = false;
					}
					// A negative repeatCount marks endless looping before the check below. A
					// dialogCount of zero means no plays remain, so the track is held stopped
					// instead of started.
					if (repeatCount < 0) {
						this.dialogCount = -1;
					}
					if (this.dialogCount != 0) {
						players[n].prefetch();
						players[n].start();
						if (repeatCount > 0) {
							this.dialogCount = repeatCount - 1;
						}
					} else {
						this.pauseMusic();
					}
				}
				// This is set even while music is off, so resumeMusic later restarts the track the
				// current scene asked for.
				this.currentTrack = n;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final void stopMusic() {
		if (players != null && this.currentTrack >= 0) {
			try {
				if (players[this.currentTrack] != null) {
					players[this.currentTrack].stop();
					// Closing and nulling the player makes the next playMusic for this track build
					// a new one.
					players[this.currentTrack].close();
					players[this.currentTrack] = null;
				}
				this.dialogCount = 0;
			} catch (Exception ex) {
			}
		}
	}
	
	final void updateVolume() {
		if (this.volumeControls != null && this.currentTrack >= 0) {
			try {
				if (this.volumeControls[this.currentTrack] != null) {
					this.volumeControls[this.currentTrack].setLevel(this.volumeLevel * 20);
				}
			} catch (Exception ex) {
			}
		}
	}
	
	final void resumeMusic() {
		if (!this.musicEnabled) {
			this.playMusic(this.currentTrack, -1);
		}
	}
	
	final void pauseMusic() {
		if (players != null && this.currentTrack >= 0) {
			try {
				if (players[this.currentTrack] != null) {
					// The player is kept open, so a later start continues it without reloading.
					players[this.currentTrack].stop();
				}
			} catch (Exception ex) {
			}
		}
	}
	
	private void updateScene() { // picks the background music for the current mode
		switch (this.mode) {
		case 2:
		case 11:
		case 27:
			this.playMusic(0, -1);
			break;
		case 1:
			switch (this.subState) {
			case 6:
				// In subState 6 the music changes only at the boss step. Otherwise the current
				// track keeps playing.
				if (this.battleStep == Constants.bossBattleStep) {
					this.playMusic(3, -1);
					return;
				} 
				return;
			default:
				this.playMusic(2, -1);
			}
			break;
		case 4:
			if (this.currentMap >= Constants.specialMapRanges[Constants.rangeIndex][0] && this.currentMap <= Constants.specialMapRanges[Constants.rangeIndex][1]) {
				this.playMusic(5, -1);
				return;
			} 
			// mapStates is indexed by currentMap - 1 because maps are numbered from 1. A positive
			// state plays track 4 and -2 plays track 1.
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] > 0) {
				this.playMusic(4, -1);
				return;
			} 
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] == -2) {
				this.playMusic(1, -1);
				return;
			} 
			this.playMusic(4, -1);
			break;
		case 9:
			if (this.isBonusStage()) {
				this.playMusic(2, -1);
				return;
			} 
			if (this.coinCount2 == 0) {
				this.playMusic(1, -1);
				return;
			} 
			if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] > 0) {
				if (this.currentMap >= Constants.specialMapRanges[Constants.rangeIndex][0] && this.currentMap <= Constants.specialMapRanges[Constants.rangeIndex][1]) {
					this.playMusic(5, -1);
					return;
				} 
				this.playMusic(4, -1);
				return;
			} 
			else if (GameTables.mapStates[this.findFreeSlot()][this.currentMap - 1] == -2) {
				this.playMusic(1, -1);
				return;
			} 
			this.playMusic(4, -1);
			break;
		case 25:
			this.stopMusic();
			break;
		}
	}
	
	private boolean isBonusStage() {
		for (int i = 0; i < Constants.bonusStages.length; ++i) {
			// bonusStages entries are one higher than coinCount2: an entry of 3 matches coinCount2
			// == 2.
			if (Constants.bonusStages[i] - 1 == this.coinCount2) {
				return true;
			}
		}
		return false;
	}
	
	public final void playerUpdate(final Player player, final String s, final Object o) {
		try {
			// Replays stop while loading or in mode 25. A positive count is used up one play at a
			// time, and a negative count loops forever.
			if (!this.loading2 && this.mode != 25 && s.equals("endOfMedia")) {
				if (this.dialogCount > 0) {
					player.setMediaTime(0L);
					player.prefetch();
					player.start();
					--this.dialogCount;
				} else if (this.dialogCount < 0) {
					player.setMediaTime(0L);
					player.prefetch();
					player.start();
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public final void saveFlag(final byte index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.flagStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] record = new byte[6];
			// On an empty store an empty record is added first, so record id 1 exists for
			// setRecord below.
			if (open.getNumRecords() == 0) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			} else {
				record = open.getRecord(1);
			}
			record[index] = 1;
			this.abilityLevels = record;
			// Each of the first four bytes adds 25 per unit to cachedCount. For example, bytes 1,
			// 0, 1, 0 add 50. The sum is added to the existing value.
			for (byte i = 0; i < 4; ++i) {
				this.cachedCount += this.abilityLevels[i] * 25;
			}
			open.setRecord(1, record, 0, record.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	public final byte[] loadFlags() {
		byte[] array = new byte[6];
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.flagStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// With no stored record, abilityLevels and the returned array are fresh six-byte zero
			// arrays.
			byte[] array2 = new byte[6];
			if (open.getNumRecords() != 0) {
				array = (array2 = open.getRecord(1));
			}
			this.abilityLevels = array2;
			for (byte i = 0; i < 4; ++i) {
				this.cachedCount += this.abilityLevels[i] * 25;
			}
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
		return array;
	}
	
	public final void applyFlag(final int index, final byte[] array) {
		switch (index) {
		case 0:
			// The value is cast to byte, so bagCapacity + 1 must stay within -128..127. Indexes 6
			// to 9 need an array of at least ten bytes, which saveCoupon provides for a new store.
			array[0] = (byte) (this.bagCapacity + 1);
			this.actionTarget = this.bagCapacity + 1;
			break;
		case 1:
			array[1] = 1;
			this.hasItemA = true;
			break;
		case 2:
			array[2] = 1;
			break;
		case 3:
			array[3] = 1;
			break;
		case 4:
			array[4] = 1;
			break;
		case 5:
			array[5] = 1;
			break;
		case 6:
			array[6] = 1;
			this.hasItemB = true;
			this.bagExpanded = true;
			break;
		case 7:
			array[7] = 1;
			this.expBonus = true;
			break;
		case 8:
			array[8] = 1;
			this.flagEight = true;
			break;
		case 9:
			array[9] = 1;
			this.bagExpanded = true;
			break;
		}
	}
	
	public final void saveCoupon(final int index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.couponStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			byte[] record = new byte[10];
			if (open.getNumRecords() == 0) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			} else {
				record = open.getRecord(1);
			}
			this.applyFlag(index, record);
			open.setRecord(1, record, 0, record.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * index is one-based into itemTemplates. The first loop unequips only the first other item
	 * found in the same slot.
	 */
	private void updateItemSlots(final int index) {
		if (this.gameData != null) {
			for (byte i = 0; i < this.gameData.items.length; ++i) {
				if (this.gameData.items[i] != null && GameTables.itemTemplates[index - 1].getSlot() == this.gameData.items[i].getSlot() && this.gameData.items[i].getEquipped() == 1 && this.gameData.items[i].getId() != GameTables.itemTemplates[index - 1].getId()) {
					this.gameData.items[i].setEquipped(0);
					break;
				}
			}
			boolean notFound = true;
			for (byte j = 0; j < this.gameData.items.length; ++j) {
				if (this.gameData.items[j] != null && this.gameData.items[j].getId() == GameTables.itemTemplates[index - 1].getId()) {
					this.gameData.items[j].setEquipped(1);
					notFound = false;
					break;
				}
			}
			// The template is copied into the first empty slot and marked owned. If no slot is
			// empty, nothing is added.
			if (notFound) {
				for (byte k = 0; k < this.gameData.items.length; ++k) {
					if (this.gameData.items[k] == null) {
						this.gameData.items[k] = GameTables.itemTemplates[index - 1].copy();
						this.gameData.ownedItems[index - 1] = 1;
						this.gameData.items[k].setEquipped(1);
						break;
					}
				}
			}
		}
	}
	
	public final int loadCoupon() {
		byte[] record = null;
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.couponStoreName, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (open.getNumRecords() != 0) {
				record = open.getRecord(1);
				// This byte layout mirrors applyFlag. Any stored record sets bagExpanded, whatever
				// byte 6 holds.
				this.actionTarget = record[0];
				if (record[1] == 1) {
					this.hasItemA = true;
				}
				if (record[6] == 1) {
					this.hasItemB = true;
					this.bagExpanded = true;
				}
				if (record[7] == 1) {
					this.expBonus = true;
				}
				if (record[8] == 1) {
					this.flagEight = true;
				}
				this.bagExpanded = true;
			}
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
		return 0;
	}
	
	public final void saveGame(final int index) {
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.projectMoon, true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			final byte[] array = new byte[Constants.saveRecordSize];
			// The layout is flags, then map, column, row, level, hp, gold, the two progress bytes,
			// event flags, items, stored items, owned flags and experience. Everything must fit in
			// saveRecordSize, and loadGame reads bytes back in this same order.
			int start = 0;
			for (int i = 0; i < this.flags.length; ++i) {
				array[i] = this.flags[i];
			}
			int n = this.flags.length;
			array[n] = (byte) this.currentMap;
			array[n + 1] = (byte) this.pixelToCol(this.gameData.hero.x, this.gameData.hero.y);
			array[n + 2] = (byte) this.pixelToRow(this.gameData.hero.x, this.gameData.hero.y);
			n += 3;
			array[n] = (byte) this.gameData.stats.level;
			// Numbers are stored as base-100 digit pairs, one per byte: hp 1234 is stored as 12,
			// 34, and gold 1234567 as 1, 23, 45, 67.
			array[n + 1] = (byte) (this.gameData.stats.hp / 100);
			array[n + 2] = (byte) (this.gameData.stats.hp % 100);
			array[n + 3] = (byte) (this.gameData.stats.gold / 1000000);
			array[n + 4] = (byte) (this.gameData.stats.gold % 1000000 / 10000);
			array[n + 5] = (byte) (this.gameData.stats.gold % 10000 / 100);
			array[n + 6] = (byte) (this.gameData.stats.gold % 100);
			n += 7;
			array[n] = this.gameData.progress[1];
			array[n + 1] = this.gameData.progress[2];
			n += 2;
			for (int j = 0; j < this.gameData.eventFlags.length; ++j) {
				array[n + j] = this.gameData.eventFlags[j];
			}
			n += this.gameData.eventFlags.length;
			for (int k = 0; k < this.gameData.items.length; ++k) {
				if (this.gameData.items[k] != null) {
					// Each item takes two bytes, its id and its equipped state. Empty slots stay
					// zero.
					array[n + k * 2] = (byte)this.gameData.items[k].getId();
					array[n + k * 2 + 1] = (byte)this.gameData.items[k].getEquipped();
				}
			}
			n += 2 * this.gameData.items.length;
			for (int l = 0; l < this.gameData.storedItems.length; ++l) {
				if (this.gameData.storedItems[l] != null) {
					array[n + l] = (byte) this.gameData.storedItems[l].getId();
				}
			}
			n += this.gameData.storedItems.length;
			for (int n2 = 0; n2 < this.gameData.ownedItems.length; ++n2) {
				array[n + n2] = (byte)this.gameData.ownedItems[n2];
			}
			n += this.gameData.ownedItems.length;
			array[n] = (byte) (this.gameData.stats.experience / 1000000);
			array[n + 1] = (byte) (this.gameData.stats.experience % 1000000 / 10000);
			array[n + 2] = (byte) (this.gameData.stats.experience % 10000 / 100);
			array[n + 3] = (byte) (this.gameData.stats.experience % 100);
			// Record ids start at 1. Empty records are added until slot index exists, so setRecord
			// can target it even on a new store.
			while (open.getNumRecords() < index) {
				final byte[] emptyRecord = new byte[0];
				open.addRecord(emptyRecord, 0, emptyRecord.length);
			}
			open.setRecord(index, array, 0, array.length);
			open.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (Exception ex) {
		}
	}
	
	public final byte[][] loadGame() {
		Object o = null;
		try {
			final RecordStore open = RecordStore.openRecordStore(GameCanvas.projectMoon, true);
			this.helpPages = null;
			this.helpPages = new byte[Constants.saveSlotCount][Constants.saveRecordSize];
			// Slot i is read from record i + 1. Slots with no record stay all zero. A record
			// shorter than saveRecordSize ends reading at that slot and leaves every later slot
			// zero.
			for (int i = 0; i < Constants.saveSlotCount; ++i) {
				if (i < open.getNumRecords()) {
					new StringBuffer().append(i).append("").toString();
					if (open.getRecord(i + 1) != null) {
						ByteArrayInputStream dataInputStream = new ByteArrayInputStream(open.getRecord(i + 1));
						if (dataInputStream.available() > 0) {
							GameCanvas.dataStream = null;
							GameCanvas.dataStream = new DataInputStream(dataInputStream);
							for (int j = 0; j < Constants.saveRecordSize; ++j) {
								this.helpPages[i][j] = GameCanvas.dataStream.readByte();
							}
							GameCanvas.dataStream.close();
						}
						dataInputStream.close();
					}
				}
			}
			open.closeRecordStore();
		} catch (Exception ex) {
		}
		// Always returns null. The loaded slots are only available through helpPages.
		return (byte[][])o;
	}
	
	public final void startLoading(final String loadTarget) {
		// loading2 must be true before the thread starts, because run exits as soon as it reads
		// false.
		this.loading2 = true;
		this.countdown = 0;
		this.loadTarget = loadTarget;
		this.loadThread = null;
		this.loadThread = new LoadingRepainter();
		this.loadThread.startThread();
	}
	
	public final void stopLoading() {
		this.loading2 = false;
		// Clearing loading2 ends the repaint loop after the pass in progress.
		this.loadThread = null;
	}

	// repaints the canvas for as long as the loading screen is active
	private final class LoadingRepainter implements Runnable {
		Thread thread;

		LoadingRepainter() {
			thread = new Thread(this);
		}

		public final void startThread() {
			thread.start();
		}

		public final void run() {
			while (loading2) {
				GameCanvas.this.repaint();
				// serviceRepaints blocks until the paint finishes, so each pass waits for one full
				// frame.
				GameCanvas.this.serviceRepaints();
			}
		}
	}
}
