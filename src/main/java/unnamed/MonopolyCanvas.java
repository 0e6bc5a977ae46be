/*
 * Serves as the game's full-screen canvas and as a static toolkit that the rest of the game calls
 * into. run repaints about every 10 ms. Each paint drains the queued keys, advances a clamped game
 * clock and hands update and render to screenManager. The class also reads packed .v resources
 * through one shared stream and builds indexed PNG images in memory from them. It keeps settings
 * and the saved game in record stores, and draws through a global origin offset and a clip
 * rectangle. loadGameResources needs the images from loadImageStep, and paint needs initGame to
 * have created screenManager.
 */
package unnamed;

import com.ea.monopoly.MonopolyMIDlet;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so every helper works on the single canvas stored in instance.
 */
public final class MonopolyCanvas extends Canvas implements Runnable {
    /**
     * Kept only so that vibrate can reach Display.vibrate.
     */
    private static Display display;
    public static MonopolyMIDlet midlet;
    public static MonopolyCanvas instance;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run stops painting and the key
     * callbacks drop their input.
     */
    private static boolean paused;
    /**
     * Set when the canvas is shown again after a pause. paint reads it once, then clears it.
     */
    public static boolean resumed         = false;
    private static GameState2 screenManager;
    private static GameState gameState;
    /**
     * Holds the last Sound built. playSound plays it again for any tone other than 0 or 1.
     */
    public static Sound sound;
    public static boolean soundEnabled    = false;
    /**
     * Raw data handed unchanged to the Sound constructor with format 1.
     */
    public static byte[] soundTone1 = {
        2, 74, 58, 64, 4, 0, 13, 28, -125, 81, 38, -62, 16, 43, 0, 0
    };
    public static byte[] soundTone0 = {
        2, 74, 58, 64, 4, 0, 41, 32, -93, 21, 33, 3, 16, 33, 3, 16, 33, 3, 17,
        32, -126, 20, 65, -70, -112, 97, 8, 21, -87, 58, -111, -87,  8, 17,
        -88, 0
    };
    private static boolean vibrationEnabled;
    /**
     * This field and the four below are the persisted settings. saveSettings and loadSettings
     * handle them in a fixed order.
     */
    public static int gamesPlayed;
    public static int bestCash;
    public static int[] winsByLevel = new int[3];
    public static int[] gamesByLevel = new int[3];
    public static boolean[] settingFlags = new boolean[7];
    /**
     * Holds up to 16 packed key events, filled by the key callbacks and drained once per paint.
     * Events that arrive while it is full are dropped.
     */
    private static int[] keyQueue = new int[16];
    public static int keyQueueSize;
    /**
     * The clock base for updateFrameTime. Elapsed time is measured from this value.
     */
    public static long lastTickTime;
    public static boolean stopRequested = false;
    /**
     * Filled one entry per loadImageStep call. Entry i comes from step i + 1.
     */
    public static Image[] frameImages;
    /**
     * Only entry 0 is ever filled. It is image 0 with palette entry 1 turned black.
     */
    public static Image[] recoloredImages;
    /**
     * Both fonts are opaque objects from CharCodec.createFont. drawTextMain and the other text
     * helpers switch between them.
     */
    public static Object mainFont;
    public static Object blackFont;
    public static boolean needsBarRedraw = false;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * The sum of the clamped frame deltas, in milliseconds. Time spent paused does not count.
     */
    public static int gameTime;
    public static int frameDelta;
    /**
     * The milliseconds since lastTickTime at the last frame in which time moved forward.
     */
    public static int lastElapsed;
    /**
     * The one stream that every read helper uses. Only one resource can be open at a time.
     */
    public static InputStream resourceStream = null;
    /**
     * Filled by initCrcTable during image step 0. It must be ready before any PNG chunk is built.
     */
    public int[] crcTable;
    {
        crcTable = new int[256];
    }
    /**
     * A template that buildPngHeader overwrites in place for each image. The same array is
     * returned every time.
     */
    public byte[] pngHeader = {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0,
        0, 99, 0, 0, 0, 35, 8, 3, 0, 0, 0, -73, -67, 68, -53
    };
    /**
     * Appended unchanged to every image whose transparency flag is 1.
     */
    public byte[] pngTrnsChunk = {
        0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
    };
    public byte[] pngEndChunk = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
    };
    /**
     * These saved fields hold the drawing state between beginSubDraw and endSubDraw. There is only
     * one set.
     */
    private static Graphics savedGraphics;
    private static int savedOffsetX;
    private static int savedOffsetY;
    private static int savedCanvasWidth;
    private static int savedCanvasHeight;
    /**
     * The target of every draw helper. initGraphics sets it on each paint, and beginSubDraw
     * replaces it for a while.
     */
    private static Graphics graphics;
    /**
     * The current clip in screen coordinates, meaning the origin offset is already added. The draw
     * helpers test against it before drawing.
     */
    private static Rect clipRect;
    /**
     * offsetX and offsetY are added to every coordinate the draw helpers receive.
     */
    private static int offsetX;
    private static int offsetY;
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * A scratch rectangle that every draw helper reuses. A caller must not expect its contents to
     * survive the next helper call.
     */
    private static Rect tempRect;
    /**
     * The clips saved by pushClip. It holds at most 16.
     */
    private static Rect[] clipStack;
    private static int clipStackSize;
    
    /**
     * Only tones 0 and 1 build a new Sound. Any other tone replays the last one, and fails if none
     * exists yet.
     */
    public static void playSound(final int tone) {
        if (MonopolyCanvas.soundEnabled) {
            if (tone == 0) {
                MonopolyCanvas.sound = new Sound(MonopolyCanvas.soundTone0, 1);
            }
            else if (tone == 1) {
                MonopolyCanvas.sound = new Sound(MonopolyCanvas.soundTone1, 1);
            }
            // Full gain, and play(1) plays a single loop.
            MonopolyCanvas.sound.setGain(100);
            MonopolyCanvas.sound.play(1);
        }
    }
    
    public static void stopSound() {
        // The null check makes repeated calls harmless. After this call, only tone 0 or 1 can play
        // again.
        if (MonopolyCanvas.sound != null) {
            MonopolyCanvas.sound.stop();
            MonopolyCanvas.sound = null;
        }
    }
    
    public static void setSoundEnabled(final boolean soundEnabled) {
        MonopolyCanvas.soundEnabled = soundEnabled;
    }
    
    public static void setVibrationEnabled(final boolean vibrationEnabled) {
        MonopolyCanvas.vibrationEnabled = vibrationEnabled;
    }
    
    public static void vibrate(final int duration) {
        // When vibration is off the call does nothing. Otherwise the duration goes straight to
        // Display.vibrate.
        if (MonopolyCanvas.vibrationEnabled) {
            MonopolyCanvas.display.vibrate(duration);
        }
    }
    
    public MonopolyCanvas(final MonopolyMIDlet midlet, final Display display) {
        super();
        MonopolyCanvas.midlet = midlet;
        MonopolyCanvas.display = display;
        // Stored so that static helpers such as drawBottomBar can ask the canvas for its size.
        MonopolyCanvas.instance = this;
        // Full-screen mode makes getWidth and getHeight cover the whole display.
        this.setFullScreenMode(true);
    }
    
    /**
     * Resource 2.v holds a 16-byte header of four ints. From its third and fourth values, the
     * first block is (4th - 3rd) bytes of font data. The rest, up to the 2nd value, is the
     * character table. The frame and recoloured images must already be loaded, because the two
     * fonts are built from image 0 and its recoloured copy.
     */
    public static void loadGameResources() {
        openResource("2.v");
        // The first header int is skipped.
        readInt();
        final int dataEnd = readInt();
        final int fontStart = readInt();
        // Example: a third value of 16 and a fourth of 416 give a font block of 400 bytes.
        final byte[] fontData = new byte[readInt() - fontStart];
        readBytes(fontData, 0, fontData.length);
        // Continuing the example: a second value of 1000 gives a table of 1000 - 400 - 16 = 584
        // bytes.
        final byte[] charTable = new byte[dataEnd - fontData.length - fontStart];
        readBytes(charTable, 0, charTable.length);
        closeResource();
        // The table is loaded before either font is created from the same font data.
        CharCodec.loadTable(charTable);
        MonopolyCanvas.mainFont = CharCodec.createFont(MonopolyCanvas.frameImages[0], fontData);
        MonopolyCanvas.blackFont = CharCodec.createFont(MonopolyCanvas.recoloredImages[0], fontData);
        // The main font starts as the current one. The text helpers change it later.
        CharCodec.setFont(MonopolyCanvas.mainFont);
        CharCodec.setMidlet(MonopolyCanvas.midlet);
    }
    
    public final void initGame() {
        // When no settings record exists or it cannot be read, the defaults are written at once so
        // that the record exists on the next start.
        if (!loadSettings()) {
            resetSettings();
            saveSettings();
        }
        // gameTime is counted from this moment, and screenManager must exist before the first
        // paint.
        lastTickTime = System.currentTimeMillis();
        gameState = new GameState();
        screenManager = new GameState2(this, MonopolyCanvas.gameState);
    }
    
    /**
     * screenManager.onHide is called once per pause, even if hideNotify repeats.
     */
    public final void hideNotify() {
        if (!MonopolyCanvas.paused) {
            MonopolyCanvas.screenManager.onHide();
        }
        MonopolyCanvas.paused = true;
    }
    
    public final void showNotify() {
        // resumed is set only when coming back from a pause. The first show after start, when
        // paused is still false, leaves it clear.
        if (MonopolyCanvas.paused) {
            MonopolyCanvas.resumed = true;
        }
        MonopolyCanvas.paused = false;
    }
    
    public final void run() {
        // The loop runs until requestStop sets stopRequested. After that the midlet is destroyed
        // and the app exits.
        while (!MonopolyCanvas.stopRequested) {
            if (MonopolyCanvas.paused) {
                // While paused, the thread stays alive but paints nothing.
                Thread.yield();
            }
            else {
                this.repaint();
                // serviceRepaints waits for paint to finish, so each pass of the loop draws at
                // most one frame before the 10 ms sleep.
                this.serviceRepaints();
                try {
                    Thread.sleep(10L);
                }
                catch (Exception ex) {}
            }
        }
        MonopolyCanvas.midlet.destroyApp(false);
        MonopolyCanvas.midlet.notifyDestroyed();
    }
    
    public final void paint(final Graphics graphics) {
        if (MonopolyCanvas.needsBarRedraw) {
            // A bar 128 wide and 10 high at fixed coordinates y 152 to 161. It is drawn once when
            // requested.
            graphics.setColor(3303488);
            graphics.fillRect(0, 152, 128, 10);
            MonopolyCanvas.needsBarRedraw = false;
        }
        if (MonopolyCanvas.resumed) {
            // On resume, any keys queued before the pause are thrown away and the screen manager
            // is told it is visible again.
            resetKeys();
            MonopolyCanvas.screenManager.onShow();
        }
        // This runs while resumed is still set, so the first frame after a resume advances
        // gameTime by 0.
        updateFrameTime();
        MonopolyCanvas.resumed = false;
        // Keys go to the screen manager before update, so input affects the same frame.
        processKeys();
        MonopolyCanvas.screenManager.update(MonopolyCanvas.gameTime);
        // This runs on every frame, because the Graphics object can differ between paints. It also
        // resets clipRect to the whole canvas.
        initGraphics(graphics, this.getWidth(), this.getHeight());
        // Narrows the clip to the area the system asked to repaint.
        setClipArea(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        MonopolyCanvas.screenManager.render();
    }
    
    public final void keyPressed(final int keyCode) {
        // Input is ignored while paused, and dropped once 16 events are waiting.
        if (MonopolyCanvas.paused) {
            return;
        }
        if (MonopolyCanvas.keyQueueSize >= 16) {
            return;
        }
        // Example: an UP press stores 15 << 16 | 2 = 983042.
        MonopolyCanvas.keyQueue[MonopolyCanvas.keyQueueSize++] = this.mapKeyCode(keyCode);
    }
    
    public final void keyReleased(final int keyCode) {
        if (MonopolyCanvas.paused) {
            return;
        }
        if (MonopolyCanvas.keyQueueSize >= 16) {
            return;
        }
        // the top bit marks a release
        MonopolyCanvas.keyQueue[MonopolyCanvas.keyQueueSize++] = (this.mapKeyCode(keyCode) | Integer.MIN_VALUE);
    }
    
    public static void resetKeys() {
        MonopolyCanvas.keyQueueSize = 0;
    }
    
    private static void processKeys() {
        for (int i = 0; i < MonopolyCanvas.keyQueueSize; ++i) {
            final int queued = MonopolyCanvas.keyQueue[i];
            // pressed is 1 for a press. A release has the top bit cleared before unpacking. keyUp
            // gets only the low 16 bits.
            final int pressed = (queued & Integer.MIN_VALUE) == 0x0 ? 1 : 0;
            final int packed = (pressed == 0) ? (queued & Integer.MAX_VALUE) : queued;
            final int keyId = packed >> 16 & 0xFFFF;
            final int actionId = packed & 0xFFFF;
            if (pressed != 0) {
                MonopolyCanvas.screenManager.handleKey(keyId, actionId);
            }
            else {
                MonopolyCanvas.screenManager.handleKeyRelease(actionId);
            }
        }
        // The queue is emptied only after every event has been handed on.
        MonopolyCanvas.keyQueueSize = 0;
    }
    
    public static void requestStop() {
        MonopolyCanvas.stopRequested = true;
    }
    
    public static PackedText loadText(final int id) {
        return CharCodec.load(id, null);
    }
    
    public static PackedText loadTextWith(final int id, final PackedText into) {
        return CharCodec.load(id, into);
    }

    public static void saveGame() {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(os);
        // writeState fills the byte buffer through dos. writeRecord then replaces any earlier save
        // with it.
        GameState.writeState(dos);
        writeRecord("monopoly_savegame.dat", os.toByteArray());
    }
    
    public static boolean loadGame() {
        boolean loaded = false;
        // The result is false only when there is no record. Errors thrown by readState are not
        // caught here.
        final byte[] record = readRecord("monopoly_savegame.dat");
        if (record != null) {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            GameState.readState(dis);
            loaded = true;
        }
        return loaded;
    }
    
    private static void resetSettings() {
        // The default is every one of the 7 flags on, and all counters at zero.
        for (int i = 0; i < 7; ++i) {
            MonopolyCanvas.settingFlags[i] = true;
        }
        MonopolyCanvas.gamesPlayed = 0;
        MonopolyCanvas.bestCash = 0;
        for (int j = 0; j < 3; ++j) {
            MonopolyCanvas.winsByLevel[j] = 0;
            MonopolyCanvas.gamesByLevel[j] = 0;
        }
    }
    
    public static void saveSettings() {
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(os);
            // Record layout: gamesPlayed and bestCash, then wins and games for each of the 3
            // levels, then 7 booleans. That is 8 * 4 + 7 = 39 bytes. loadSettings reads in exactly
            // this order.
            dos.writeInt(MonopolyCanvas.gamesPlayed);
            dos.writeInt(MonopolyCanvas.bestCash);
            for (int i = 0; i < 3; ++i) {
                dos.writeInt(MonopolyCanvas.winsByLevel[i]);
                dos.writeInt(MonopolyCanvas.gamesByLevel[i]);
            }
            for (int j = 0; j < 7; ++j) {
                dos.writeBoolean(MonopolyCanvas.settingFlags[j]);
            }
            writeRecord("settings.dat", os.toByteArray());
            dos.close();
            return;
        }
        catch (Exception ex) {
            // Any error is swallowed, and the settings simply stay unsaved.
            return;
        }
    }
    
    private static boolean loadSettings() {
        boolean loaded = false;
        try {
            final byte[] record = readRecord("settings.dat");
            if (record != null) {
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                // If the record is shorter than expected, a read throws. The fields read so far
                // keep their new values, false is returned, and initGame then resets all of them.
                MonopolyCanvas.gamesPlayed = dis.readInt();
                MonopolyCanvas.bestCash = dis.readInt();
                for (int i = 0; i < 3; ++i) {
                    MonopolyCanvas.winsByLevel[i] = dis.readInt();
                    MonopolyCanvas.gamesByLevel[i] = dis.readInt();
                }
                for (int j = 0; j < 7; ++j) {
                    MonopolyCanvas.settingFlags[j] = dis.readBoolean();
                }
                dis.close();
                loaded = true;
            }
        }
        catch (Exception ex) {}
        return loaded;
    }
    
    /**
     * Returns a value in 0..bound-1, and 0 for bound <= 0.
     */
    public static int randomInt(final int bound) {
        if (bound <= 0) {
            return 0;
        }
        // Example: nextInt gives -7 with bound 3, so the result is 7 % 3 = 1.
        final int value = MonopolyCanvas.random.nextInt();
        if (value < 0) {
            return -value % bound;
        }
        return value % bound;
    }
    
    public static void setRandomSeed(final int seed) {
        // After a given seed, the same sequence of randomInt results follows.
        MonopolyCanvas.random.setSeed(seed);
    }
    
    private static byte[] readRecord(final String name) {
        byte[] record = null;
        try {
            // With create set to true, a missing store is created empty. The method then finds no
            // record and returns null.
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            // Only the first record the enumeration yields is read. writeRecord keeps each store
            // at one record.
            if (records.hasNextElement()) {
                record = store.getRecord(records.nextRecordId());
                store.closeRecordStore();
            }
            else {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        // Null when the store is empty or when any error occurs.
        return record;
    }
    
    private static void writeRecord(final String name, final byte[] data) {
        try {
            // The store is deleted first so that it ends up holding exactly one record. The
            // exception thrown when it does not exist yet is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
        try {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception ex2) {}
    }
    
    // Packs a key as (key id << 16 | action id).
    private int mapKeyCode(final int keyCode) {
        int keyId = 0;
        int actionId = 0;
        // The game action is checked first. The digit switch below then overrides it, so KEY_NUM2
        // ends as key 3 even when the device maps it to UP. Both cases keep action 2.
        switch (this.getGameAction(keyCode)) {
        case UP: {
            keyId = 15;
            actionId = 2;
            break;
        }
        case LEFT: {
            keyId = 13;
            actionId = 4;
            break;
        }
        case DOWN: {
            keyId = 16;
            actionId = 3;
            break;
        }
        case RIGHT: {
            keyId = 14;
            actionId = 5;
            break;
        }
        case FIRE: {
            keyId = 30;
            actionId = 1;
            break;
        }
        }
        switch (keyCode) {
        case KEY_NUM0: {
            keyId = 1;
            actionId = 12;
            break;
        }
        case KEY_NUM1: {
            keyId = 2;
            actionId = 6;
            break;
        }
        case KEY_NUM2: {
            keyId = 3;
            actionId = 2;
            break;
        }
        case KEY_NUM3: {
            keyId = 4;
            actionId = 7;
            break;
        }
        case KEY_NUM4: {
            keyId = 5;
            actionId = 4;
            break;
        }
        case KEY_NUM5: {
            keyId = 6;
            actionId = 1;
            break;
        }
        case KEY_NUM6: {
            keyId = 7;
            actionId = 5;
            break;
        }
        case KEY_NUM7: {
            keyId = 8;
            actionId = 8;
            break;
        }
        case KEY_NUM8: {
            keyId = 9;
            actionId = 3;
            break;
        }
        case KEY_NUM9: {
            keyId = 10;
            actionId = 9;
            break;
        }
        case KEY_STAR: {
            keyId = 11;
            actionId = 10;
            break;
        }
        case KEY_POUND: {
            keyId = 12;
            actionId = 11;
            break;
        }
        // Raw key codes that are neither digits nor game actions are matched by their numeric
        // value as it stands.
        default: {
            switch (keyCode) {
            case -5: {
                keyId = 20;
                actionId = 14;
                break;
            }
            case -8: {
                keyId = 21;
                actionId = 13;
                break;
            }
            case -6: {
                keyId = 17;
                actionId = 17;
                break;
            }
            case -7: {
                keyId = 18;
                actionId = 18;
                break;
            }
            }
            break;
        }
        }
        // A key matched by neither switch packs to 0. Example: KEY_NUM5 gives 6 << 16 | 1 =
        // 393217.
        return keyId << 16 | actionId;
    }
    
    private static void updateFrameTime() {
        final int elapsed = (int)(System.currentTimeMillis() - MonopolyCanvas.lastTickTime);
        // A delta of zero or less is treated as 0, and lastElapsed keeps its value.
        int delta = elapsed - MonopolyCanvas.lastElapsed;
        if (delta > 0) {
            MonopolyCanvas.lastElapsed = elapsed;
        }
        else {
            delta = 0;
        }
        // lastElapsed has already moved forward, so the time spent paused is never added to
        // gameTime.
        if (MonopolyCanvas.resumed) {
            MonopolyCanvas.frameDelta = 0;
            return;
        }
        // The delta is capped at 200 ms. Example: a 350 ms gap advances gameTime by only 200, and
        // the other 150 ms are lost because lastElapsed already took the full value.
        MonopolyCanvas.frameDelta = (delta > 200) ? 200 : delta;
        MonopolyCanvas.gameTime += MonopolyCanvas.frameDelta;
    }
    
    /**
     * Reads count big-endian ints from the given entry of 1.v. Only the low 8 bits of the entry
     * index are used.
     */
    public static void loadIntArray(final int[] values, final int count, final int entry) {
        seekResource("1.v", entry & 0xFF);
        for (int i = 0; i < count; ++i) {
            // values must hold at least count entries. Reading past the end of the stream yields
            // -1 per int.
            values[i] = readInt();
        }
        closeResource();
    }
    
    public static void loadIntMatrix(final int[][] values, final int rows, final int columns, final int entry) {
        // Values are read row by row. values must have at least rows rows, each at least columns
        // long.
        seekResource("1.v", entry & 0xFF);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                values[i][j] = readInt();
            }
        }
        closeResource();
    }
    
    public static AnimatedSprite loadSprite(final int imageIndex, final int entry) {
        final Image image = MonopolyCanvas.frameImages[imageIndex];
        // The stream is left open at the start of the entry while the AnimatedSprite constructor
        // runs. This method does not close it.
        seekResource("1.v", entry & 0xFF);
        return new AnimatedSprite(image);
    }
    
    public static Image getFrameImage(final int index) {
        return MonopolyCanvas.frameImages[index];
    }
    
    // Opens a packed resource and skips to the given entry; returns the entry's length.
    private static int seekResource(final String name, final int entry) {
        // Any class can locate a resource by absolute path. The leading slash resolves the name
        // from the root.
        resourceStream = "a".getClass().getResourceAsStream("/" + name);
        // File layout: an entry count, a total size, then one offset per entry, each as a
        // big-endian int. The offsets are measured from the start of the file.
        final int entryCount = readInt();
        final int totalSize = readInt();
        int entryOffset = 0;
        int nextOffset = 0;
        for (int i = 0; i < entryCount; ++i) {
            final int offset = readInt();
            if (i == entry) {
                entryOffset = offset;
            }
            else if (i == entry + 1) {
                nextOffset = offset;
            }
        }
        // An entry past the last one keeps nextOffset at 0, and a next offset stored as 0 reads
        // the same way. In both cases the total size stands in as the end.
        if (nextOffset == 0) {
            nextOffset = totalSize;
        }
        try {
            if (entryOffset != 0) {
                // Example: with 3 entries the header is 8 + 12 = 20 bytes, so an entry at offset
                // 50 needs a skip of 30. An offset of 0 skips nothing and leaves the stream just
                // past the header.
                MonopolyCanvas.resourceStream.skip(entryOffset - 8 - entryCount * 4);
            }
        }
        catch (Exception ex) {}
        // The length of the entry. The callers in this class ignore it.
        return nextOffset - entryOffset;
    }
    
    private static void openResource(final String name) {
        // Unlike seekResource, no header is parsed here. The stream is left at byte 0.
        resourceStream = "a".getClass().getResourceAsStream("/" + name);
    }
    
    public static void closeResource() {
        try {
            // Exceptions are swallowed, including the one thrown when no stream is open. The field
            // is always cleared afterwards.
            MonopolyCanvas.resourceStream.close();
        }
        catch (Exception ex) {}
        MonopolyCanvas.resourceStream = null;
    }
    
    public static byte readByte() {
        try {
            // At end of stream read returns -1, and that comes out as the byte -1.
            return (byte)(MonopolyCanvas.resourceStream.read() & 0xFF);
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    /**
     * Little-endian, unlike readInt.
     */
    public static short readShort() {
        try {
            // The low byte comes first. Example: bytes 0x34 and 0x12 give 0x1234.
            return (short)((MonopolyCanvas.resourceStream.read() & 0xFF) + ((MonopolyCanvas.resourceStream.read() & 0xFF) << 8));
        }
        catch (Exception ex) {
            return 0;
        }
    }
    
    public static int readInt() {
        int value = 0;
        try {
            // The high byte comes first. Example: bytes 0, 0, 1, 2 give 258. At end of stream
            // every read is -1, so the result is -1.
            value = ((MonopolyCanvas.resourceStream.read() & 0xFF) << 24 | (MonopolyCanvas.resourceStream.read() & 0xFF) << 16 | (MonopolyCanvas.resourceStream.read() & 0xFF) << 8 | ((MonopolyCanvas.resourceStream.read() & 0xFF) << 0));
        }
        catch (Exception ex) {}
        return value;
    }
    
    private static void readBytes(final byte[] buffer, int offset, int length) {
        try {
            // A stream may hand over fewer bytes than asked, so it is read until all have come.
            int count;
            // The loop also stops at end of stream, which leaves the rest of the buffer unchanged.
            while (length > 0 && (count = MonopolyCanvas.resourceStream.read(buffer, offset, length)) > 0) {
                offset += count;
                length -= count;
            }
        }
        catch (Exception ex) {}
    }
    
    // Step 0 opens the image pack; each later step builds one indexed PNG in memory.
    public final boolean loadImageStep(final int step) {
        if (step == 0) {
            // The CRC table must be built before any chunk is made for the images below.
            initCrcTable();
            openResource("3.v");
            // Pack layout: an image count, a skipped int, then one offset per image, all skipped
            // because the images are read one after another.
            final int imageCount = readInt();
            readInt();
            for (int i = 0; i < imageCount; ++i) {
                readInt();
            }
            System.out.println(new StringBuffer().append("number of images: ").append(imageCount).toString());
            MonopolyCanvas.frameImages = new Image[imageCount];
            MonopolyCanvas.recoloredImages = new Image[imageCount];
            System.out.println("about to return, arrays alloc'd ok");
            // false asks for another step. There are count + 2 steps in all, numbered 0 to count +
            // 1.
            return false;
        }
        final int index = step - 1;
        // The step after the last image closes the pack and reports that loading is done.
        if (index == MonopolyCanvas.frameImages.length) {
            closeResource();
            return true;
        }
        // Width and height are 2 bytes each, low byte first. Next come a colour count byte, a
        // transparency flag byte, the RGB triples, and one palette index per pixel.
        final int width = (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
        final int height = (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
        final int colorCount = readByte() & 0xFF;
        System.out.println(new StringBuffer().append("size: ").append(width).append(", ").append(height).append(".  Colors: ").append(colorCount).toString());
        final boolean transparent = readByte() == 1;
        final byte[] rgb = new byte[colorCount * 3];
        readBytes(rgb, 0, rgb.length);
        final byte[] pixels = new byte[width * height];
        readBytes(pixels, 0, width * height);
        final byte[] header = this.buildPngHeader(width, height);
        final byte[] paletteChunk = this.buildPaletteChunk(rgb);
        final byte[] dataChunk = this.buildPngData(pixels, width, height);
        // The PNG is the header, the palette chunk, the optional transparency chunk, the data
        // chunk and the end chunk, in that order.
        final byte[] png = new byte[header.length + paletteChunk.length + (transparent ? this.pngTrnsChunk.length : 0) + dataChunk.length + this.pngEndChunk.length];
        int pos = 0;
        System.arraycopy(header, 0, png, pos, header.length);
        pos += header.length;
        System.arraycopy(paletteChunk, 0, png, pos, paletteChunk.length);
        pos += paletteChunk.length;
        if (transparent) {
            System.arraycopy(this.pngTrnsChunk, 0, png, pos, this.pngTrnsChunk.length);
            pos += this.pngTrnsChunk.length;
        }
        System.arraycopy(dataChunk, 0, png, pos, dataChunk.length);
        pos += dataChunk.length;
        System.arraycopy(this.pngEndChunk, 0, png, pos, this.pngEndChunk.length);
        pos += this.pngEndChunk.length;
        MonopolyCanvas.frameImages[index] = Image.createImage(png, 0, png.length);
        // Image 0 is the one the fonts are built from, and only it gets a second copy. Bytes 3 to
        // 5 are the RGB of palette entry 1.
        if (index == 0) {
            // same image again with palette entry 1 set to black
            rgb[3] = 0;
            rgb[4] = 0;
            rgb[5] = 0;
            final byte[] blackPaletteChunk = this.buildPaletteChunk(rgb);
            // The new palette chunk has the same length as the old one and carries its own CRC.
            // Overwriting it in place at the same offset keeps the rest of the PNG aligned.
            System.arraycopy(blackPaletteChunk, 0, png, header.length, blackPaletteChunk.length);
            MonopolyCanvas.recoloredImages[0] = Image.createImage(png, 0, png.length);
        }
        // Run after each image to free the temporary arrays before the next step.
        System.gc();
        return false;
    }
    
    public final void drawLoadingBar(final int step) {
        // A null rect fills the whole canvas.
        fillRectColor(null, 14348512);
        // The bar is 10 px tall, centred vertically, with 10 px margins at each side.
        final int y = (this.getHeight() >> 1) - 5;
        drawRectOutline(new Rect(10, y, this.getWidth() - 20, 10), 16711680);
        // Progress is step out of images+1 steps, minus the 20 px margin. The width can be
        // negative at small step.
        fillRectColor(new Rect(10, y, step * this.getWidth() / (MonopolyCanvas.frameImages.length + 1) - 20, 10), 255);
    }
    
    // big-endian
    private static void writeInt(final int value, final byte[] buffer, final int offset) {
        final byte bits0 = (byte)(value & 0xFF);
        final byte bits8 = (byte)(value >> 8 & 0xFF);
        final byte bits16 = (byte)(value >> 16 & 0xFF);
        // Example: 0x01020304 is stored as the bytes 1, 2, 3, 4.
        buffer[0 + offset] = (byte)(value >> 24);
        buffer[1 + offset] = bits16;
        buffer[2 + offset] = bits8;
        buffer[3 + offset] = bits0;
    }
    
    // little-endian
    private static void writeShort(final short value, final byte[] buffer, final int offset) {
        final byte low = (byte)(value & 0xFF);
        final byte high = (byte)(value >> 8);
        // Example: 0x1234 is stored as 0x34, then 0x12.
        buffer[0 + offset] = low;
        buffer[1 + offset] = high;
    }
    
    private byte[] buildPngHeader(final int width, final int height) {
        // Width goes at offset 16 and height at 20. The CRC covers the 17 bytes from offset 12 and
        // is stored at 29.
        writeInt(width, this.pngHeader, 16);
        writeInt(height, this.pngHeader, 20);
        writeInt(this.computeCrc(this.pngHeader, 12, 17), this.pngHeader, 29);
        return this.pngHeader;
    }
    
    private byte[] buildPaletteChunk(final byte[] rgb) {
        // crcLength is the tag plus the palette bytes, which is the span the CRC covers. The stored
        // length is only the palette bytes.
        final int crcLength = 0 + 4 + rgb.length;
        // Example: 4 colours give 12 palette bytes. crcLength is then 16, and the chunk is 24
        // bytes long.
        final byte[] chunk = new byte[0 + 4 + crcLength + 4];
        writeInt(rgb.length, chunk, 0);
        // The four bytes of the chunk tag. The CRC span starts here.
        chunk[4] = 80;
        chunk[5] = 76;
        chunk[6] = 84;
        chunk[7] = 69;
        int pos = 8;
        for (int i = 0; i < rgb.length; ++i) {
            chunk[pos++] = rgb[i];
        }
        // The CRC lands in the last 4 bytes of the chunk.
        writeInt(this.computeCrc(chunk, 4, crcLength), chunk, 4 + crcLength);
        return chunk;
    }
    
    // IDAT chunk holding one stored (uncompressed) zlib block, filter 0 on every row
    private byte[] buildPngData(final byte[] pixels, final int width, final int height) {
        // Each row gets one extra byte for its filter type. Example: a 10 x 4 image gives 44 raw
        // bytes.
        final short rawLength = (short)((width + 1) * height);
        // Chunk data is LEN/NLEN (4), zlib header plus block header (3), the raw rows, and the
        // 4-byte Adler-32. The chunk array adds the length field, the IDAT tag and the CRC.
        final int dataLength = 0 + 4 + 3 + rawLength + 4;
        // Continuing the example, dataLength is 4 + 3 + 44 + 4 = 55, and the chunk is 67 bytes.
        final byte[] chunk = new byte[4 + 4 + dataLength + 4];
        writeInt(dataLength, chunk, 0);
        chunk[4] = 73;
        chunk[5] = 68;
        chunk[6] = 65;
        chunk[7] = 84;
        // This is a zlib header followed by a final stored block (BFINAL=1, type 0). LEN and NLEN
        // that follow are little-endian, as deflate requires, which is why writeShort is used
        // rather than writeInt.
        chunk[8] = 120;
        chunk[9] = -100;
        chunk[10] = 1;
        writeShort(rawLength, chunk, 8 + 3);
        // NLEN must be the ones' complement of LEN.
        writeShort((short)~rawLength, chunk, 8 + 3 + 2);
        int pos = 8 + 3 + 4;
        int src = 0;
        for (int i = 0; i < height; ++i) {
            // Filter type 0 leaves the palette indexes in the row unchanged.
            chunk[pos++] = 0;
            for (int j = 0; j < width; ++j) {
                chunk[pos++] = pixels[src++];
            }
        }
        // Adler-32 covers only the raw rows. The chunk CRC then covers everything from the tag
        // through the Adler value.
        writeInt(this.computeAdler(chunk, 8 + 3 + 4, rawLength), chunk, 8 + 3 + 4 + rawLength);
        writeInt(this.computeCrc(chunk, 4, 4 + dataLength), chunk, 8 + dataLength);
        return chunk;
    }
    
    // CRC-32 lookup table
    private void initCrcTable() {
        for (int i = 0; i < 256; ++i) {
            int c = i;
            for (int j = 0; j < 8; ++j) {
                // Same as c >>> 1. The long mask keeps the high bit from being copied down.
                final int shifted = (int)((c & 0xFFFFFFFFL) >> 1);
                if ((c & 0x1) != 0x0) {
                    // The reflected CRC-32 polynomial, as PNG requires.
                    c = (0xEDB88320 ^ shifted);
                }
                else {
                    c = shifted;
                }
            }
            this.crcTable[i] = c;
        }
    }
    
    private int updateCrc(int crc, final byte[] data, final int offset, final int length) {
        for (int i = 0; i < length; ++i) {
            // Each byte picks a table entry by the low 8 bits of crc XOR the byte. That entry is
            // then XORed with crc shifted right 8 without sign.
            crc = ((int)((crc & 0xFFFFFFFFL) >> 8) ^ this.crcTable[(crc ^ (data[i + offset] & 0xFF)) & 0xFF]);
        }
        return crc;
    }
    
    private int computeCrc(final byte[] data, final int offset, final int length) {
        // CRC-32 starts from all ones and inverts the result at the end.
        return ~this.updateCrc(-1, data, offset, length);
    }
    
    // Adler-32
    private static int updateAdler(final int adler, final byte[] data, final int offset, final int length) {
        int low = adler & 0xFFFF;
        int high = adler >> 16 & 0xFFFF;
        for (int j = 0; j < length; ++j) {
            // 65521 is the largest prime below 65536, as Adler-32 requires. Example: a single byte
            // 1 starting from 1 gives low 2 and high 2, so 0x00020002.
            low = (low + (data[j + offset] & 0xFF)) % 65521;
            high = (high + low) % 65521;
        }
        return (high << 16) + low;
    }
    
    private int computeAdler(final byte[] data, final int offset, final int length) {
        return updateAdler(1, data, offset, length);
    }
    
    public static PackedText concatText(final PackedText first, final PackedText second) {
        // The result has one space between the two texts.
        return first.concatString(" ").concat(second);
    }
    
    public static PackedText concatInt(final PackedText text, final int value) {
        return text.concatString(" ").concatInt(value);
    }
    
    public static int measureText(final PackedText text) {
        return CharCodec.widthOf(text);
    }
    
    public static int measureTextPadded(final PackedText text) {
        return CharCodec.widthOf(text) + 1;
    }
    
    public static int measureTextWrapped(final PackedText text, final int start, final int length) {
        return CharCodec.countLines(text, start, length);
    }
    
    static void drawText(final PackedText text, final int x, final int y) {
        // y moves down by half the font height, rounded up, and the origin offset is added.
        // Example: a font 7 high gives + 4.
        CharCodec.draw(text, x + getOffsetX(), y + ((CharCodec.fontHeight() + 1 >> 1) + getOffsetY()), 0);
    }
    
    private static void drawTextRegion(final PackedText text, final int start, final int length, final int x, final int y) {
        CharCodec.drawRegion(text, start, length, x + getOffsetX(), y + ((CharCodec.fontHeight() + 1 >> 1) + getOffsetY()), 0);
    }
    
    public static void drawTextMain(final PackedText text, final int x, final int y) {
        // The chosen font stays current after the call. drawTextBlack likewise leaves the black
        // font set.
        CharCodec.setFont(MonopolyCanvas.mainFont);
        drawText(text, x, y);
    }
    
    public static void drawTextBlack(final PackedText text, final int x, final int y) {
        CharCodec.setFont(MonopolyCanvas.blackFont);
        drawText(text, x, y);
    }
    
    public static void drawTextRegionBlack(final PackedText text, final int start, final int length, final int x, final int y) {
        CharCodec.setFont(MonopolyCanvas.blackFont);
        drawTextRegion(text, start, length, x, y);
    }
    
    /**
     * The black copy is drawn first, one pixel down-right, so the main font ends on top. The
     * current font is left as the main one.
     */
    public static void drawTextShadowed(final PackedText text, final int x, final int y) {
        CharCodec.setFont(MonopolyCanvas.blackFont);
        drawText(text, x + 1, y + 1);
        CharCodec.setFont(MonopolyCanvas.mainFont);
        drawText(text, x, y);
    }
    
    public static int getTextHeight() {
        return CharCodec.lineHeight();
    }
    
    public static int getTextHeightPadded() {
        return CharCodec.lineHeight() + 1;
    }
    
    static {
        new Rect();
        MonopolyCanvas.clipRect = new Rect();
        MonopolyCanvas.tempRect = new Rect();
        // Only the array is made here. Its Rects are created in initGraphics, so pushClip works
        // only after the first paint.
        MonopolyCanvas.clipStack = new Rect[16];
    }
    
    private static void initGraphics(final Graphics graphics, final int width, final int height) {
        MonopolyCanvas.graphics = graphics;
        graphics.getColor();
        MonopolyCanvas.canvasWidth = width;
        MonopolyCanvas.canvasHeight = height;
        // Every call resets the clip to the whole canvas and gives the clip stack fresh Rects.
        MonopolyCanvas.clipRect.set(0, 0, width, height);
        for (int i = 0; i < MonopolyCanvas.clipStack.length; ++i) {
            MonopolyCanvas.clipStack[i] = new Rect();
        }
    }
    
    public static boolean drawImage(final Image image, final int x, final int y) {
        final int screenX = x + MonopolyCanvas.offsetX;
        final int screenY = y + MonopolyCanvas.offsetY;
        // The code reads tempRect after intersects as the part of the image left visible.
        MonopolyCanvas.tempRect.set(screenX, screenY, image.getWidth(), image.getHeight());
        // Nothing is drawn when the image falls fully outside the clip, and false is returned.
        if (!MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect)) {
            return false;
        }
        // With no clipping, tempRect.x equals screenX, so the source starts at 0,0. If the left
        // edge was clipped by 5 pixels, the source starts at x 5.
        MonopolyCanvas.graphics.drawRegion(image, MonopolyCanvas.tempRect.x - screenX, MonopolyCanvas.tempRect.y - screenY, MonopolyCanvas.tempRect.width, MonopolyCanvas.tempRect.height, 0, MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
    
    public static boolean drawImageRegion(final Image image, final int x, final int y, int width, int height, final int srcX, final int srcY) {
        final int screenX = x + MonopolyCanvas.offsetX;
        final int screenY = y + MonopolyCanvas.offsetY;
        // The region is limited to what remains of the image past the source corner. With a
        // 40-pixel-wide image and srcX = 30, any width above 10 becomes 10.
        final int maxWidth = image.getWidth() - srcX;
        if (width > maxWidth) {
            width = maxWidth;
        }
        final int maxHeight = image.getHeight() - srcY;
        if (height > maxHeight) {
            height = maxHeight;
        }
        MonopolyCanvas.tempRect.set(screenX, screenY, width, height);
        if (!MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect)) {
            return false;
        }
        // The source corner moves by however much the screen rectangle lost on the left and top.
        MonopolyCanvas.graphics.drawRegion(image, srcX + MonopolyCanvas.tempRect.x - screenX, srcY + MonopolyCanvas.tempRect.y - screenY, MonopolyCanvas.tempRect.width, MonopolyCanvas.tempRect.height, 0, MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
    
    // flags: top bit mirrors horizontally, next bit vertically
    public static boolean drawImageTransformed(final Image image, final int x, final int y, int width, int height, final int srcX, final int srcY, final int flags) {
        final int screenX = x + MonopolyCanvas.offsetX;
        final int screenY = y + MonopolyCanvas.offsetY;
        final int maxWidth = image.getWidth() - srcX;
        if (width > maxWidth) {
            width = maxWidth;
        }
        final int maxHeight = image.getHeight() - srcY;
        if (height > maxHeight) {
            height = maxHeight;
        }
        MonopolyCanvas.tempRect.set(screenX, screenY, width, height);
        if (!MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect)) {
            return false;
        }
        final int transform;
        int fromX;
        int fromY;
        // Each mirror case measures the source offset from the far edge of the requested region,
        // because clipping one side of the screen rectangle removes pixels from the opposite side
        // of a mirrored source.
        if ((flags & AnimatedSprite.TILE_FLIP_X) != 0x0) {
            if ((flags & AnimatedSprite.TILE_FLIP_Y) != 0x0) {
                transform = Sprite.TRANS_ROT180;
                // Both bits set is rot180. Example: width 10, 3 pixels clipped on the right, so
                // tempRect.width is 7 at an unchanged x. This gives fromX = srcX + 3, so the 7
                // pixels copied are the ones that land on screen after the turn.
                fromX = srcX - MonopolyCanvas.tempRect.x - MonopolyCanvas.tempRect.width + screenX + width;
                fromY = srcY - MonopolyCanvas.tempRect.y - MonopolyCanvas.tempRect.height + screenY + height;
            }
            else {
                transform = Sprite.TRANS_MIRROR;
                fromX = srcX - MonopolyCanvas.tempRect.x - MonopolyCanvas.tempRect.width + screenX + width;
                fromY = srcY + MonopolyCanvas.tempRect.y - screenY;
            }
        }
        else if ((flags & AnimatedSprite.TILE_FLIP_Y) != 0x0) {
            // A mirror plus a half turn flips the region vertically only.
            transform = Sprite.TRANS_MIRROR_ROT180;
            fromX = srcX + MonopolyCanvas.tempRect.x - screenX;
            fromY = srcY - MonopolyCanvas.tempRect.y - MonopolyCanvas.tempRect.height + screenY + height;
        }
        else {
            transform = Sprite.TRANS_NONE;
            // With no transform, the offset works as in drawImageRegion.
            fromX = srcX + MonopolyCanvas.tempRect.x - screenX;
            fromY = srcY + MonopolyCanvas.tempRect.y - screenY;
        }
        MonopolyCanvas.graphics.drawRegion(image, fromX, fromY, MonopolyCanvas.tempRect.width, MonopolyCanvas.tempRect.height, transform, MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, Graphics.TOP | Graphics.LEFT);
        return true;
    }
    
    /**
     * Fills with fillColor, then outlines with outlineColor only if the fill was visible. A null
     * rect means the whole canvas.
     */
    public static boolean fillAndOutlineRect(final Rect rect, final int outlineColor, final int fillColor) {
        if (rect == null) {
            MonopolyCanvas.tempRect.set(0, 0, MonopolyCanvas.canvasWidth, MonopolyCanvas.canvasHeight);
            if (fillRectColor(MonopolyCanvas.tempRect, fillColor)) {
                drawRectOutline(MonopolyCanvas.tempRect, outlineColor);
                return true;
            }
        }
        else if (fillRectColor(rect, fillColor)) {
            drawRectOutline(rect, outlineColor);
            return true;
        }
        return false;
    }
    
    public static boolean drawRectOutline(final Rect rect, final int color) {
        if (rect != null) {
            // The offset is applied only to a rect that is passed in. The null case covers the
            // canvas clipped, one pixel shorter.
            MonopolyCanvas.tempRect.set(rect.x + MonopolyCanvas.offsetX, rect.y + MonopolyCanvas.offsetY, rect.width, rect.height);
        }
        else {
            MonopolyCanvas.tempRect.set(0, 0, MonopolyCanvas.canvasWidth, MonopolyCanvas.canvasHeight);
            MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect);
            --MonopolyCanvas.tempRect.height;
        }
        setColor(color);
        // Graphics.drawRect covers width + 1 by height + 1 pixels, so subtracting 1 makes the
        // outline fill exactly width by height.
        MonopolyCanvas.graphics.drawRect(MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, MonopolyCanvas.tempRect.width - 1, MonopolyCanvas.tempRect.height - 1);
        // Visibility is tested after drawing, so the outline is drawn even when false is returned.
        return MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect);
    }
    
    public static boolean fillRectColor(final Rect rect, final int color) {
        if (rect != null) {
            MonopolyCanvas.tempRect.set(rect.x + MonopolyCanvas.offsetX, rect.y + MonopolyCanvas.offsetY, rect.width, rect.height);
        }
        else {
            // The null case uses canvas coordinates with no offset.
            MonopolyCanvas.tempRect.set(0, 0, MonopolyCanvas.canvasWidth, MonopolyCanvas.canvasHeight);
        }
        if (!MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect)) {
            return false;
        }
        setColor(color);
        MonopolyCanvas.graphics.fillRect(MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, MonopolyCanvas.tempRect.width, MonopolyCanvas.tempRect.height);
        return true;
    }
    
    public static boolean fillRectAt(final int x, final int y, final int width, final int height, final int color) {
        // The same as fillRectColor, but with the coordinates passed in directly. The origin
        // offset is added.
        MonopolyCanvas.tempRect.set(x + MonopolyCanvas.offsetX, y + MonopolyCanvas.offsetY, width, height);
        if (!MonopolyCanvas.tempRect.intersects(MonopolyCanvas.clipRect)) {
            return false;
        }
        setColor(color);
        MonopolyCanvas.graphics.fillRect(MonopolyCanvas.tempRect.x, MonopolyCanvas.tempRect.y, MonopolyCanvas.tempRect.width, MonopolyCanvas.tempRect.height);
        return true;
    }
    
    public static boolean drawLineAt(final int x1, final int y1, final int x2, final int y2, final int color) {
        final int screenX1 = x1 + MonopolyCanvas.offsetX;
        final int screenY1 = y1 + MonopolyCanvas.offsetY;
        final int screenX2 = x2 + MonopolyCanvas.offsetX;
        final int screenY2 = y2 + MonopolyCanvas.offsetY;
        // No clip test is done, so the result is always true.
        setColor(color);
        MonopolyCanvas.graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
        return true;
    }
    
    public static void pushClip() {
        // The values are copied into the preallocated Rects. Each pushClip needs a matching
        // popClip, and at most 16 can be outstanding.
        MonopolyCanvas.clipStack[MonopolyCanvas.clipStackSize++].copyFrom(MonopolyCanvas.clipRect);
    }
    
    public static void popClip() {
        MonopolyCanvas.clipRect.copyFrom(MonopolyCanvas.clipStack[--MonopolyCanvas.clipStackSize]);
        // The restored clip is applied to graphics again as well as to clipRect.
        MonopolyCanvas.graphics.setClip(MonopolyCanvas.clipRect.x, MonopolyCanvas.clipRect.y, MonopolyCanvas.clipRect.width, MonopolyCanvas.clipRect.height);
    }
    
    public static final Rect getClipRect() {
        // The live clip object itself is returned. Changing it changes what the draw helpers test
        // against, but not the Graphics clip.
        return MonopolyCanvas.clipRect;
    }
    
    public static void copyClipTo(final Rect rect) {
        rect.copyFrom(MonopolyCanvas.clipRect);
    }
    
    public static void setClip(final Rect rect) {
        // The new clip is rect, shifted by the origin offset, within the full canvas. It is not
        // intersected with the previous clip.
        MonopolyCanvas.clipRect.set(0, 0, MonopolyCanvas.canvasWidth, MonopolyCanvas.canvasHeight);
        if (rect != null) {
            MonopolyCanvas.tempRect.set(rect.x + MonopolyCanvas.offsetX, rect.y + MonopolyCanvas.offsetY, rect.width, rect.height);
            MonopolyCanvas.clipRect.intersects(MonopolyCanvas.tempRect);
        }
        MonopolyCanvas.graphics.setClip(MonopolyCanvas.clipRect.x, MonopolyCanvas.clipRect.y, MonopolyCanvas.clipRect.width, MonopolyCanvas.clipRect.height);
    }
    
    public static void setClipArea(final int x, final int y, final int width, final int height) {
        // Unlike setClip, these coordinates are screen coordinates, with no origin offset.
        MonopolyCanvas.tempRect.set(x, y, width, height);
        intersectClip(MonopolyCanvas.tempRect);
    }
    
    public static void intersectClip(final Rect rect) {
        // The previous clip is replaced, not narrowed: rect is intersected only with the full
        // canvas.
        MonopolyCanvas.clipRect.set(0, 0, MonopolyCanvas.canvasWidth, MonopolyCanvas.canvasHeight);
        if (rect != null) {
            MonopolyCanvas.clipRect.intersects(rect);
        }
        MonopolyCanvas.graphics.setClip(MonopolyCanvas.clipRect.x, MonopolyCanvas.clipRect.y, MonopolyCanvas.clipRect.width, MonopolyCanvas.clipRect.height);
    }
    
    public static void translate(final int dx, final int dy) {
        // Offsets accumulate. setOrigin replaces them instead.
        MonopolyCanvas.offsetX += dx;
        MonopolyCanvas.offsetY += dy;
    }
    
    public static void setOrigin(final int x, final int y) {
        MonopolyCanvas.offsetX = x;
        MonopolyCanvas.offsetY = y;
    }
    
    public static int getOffsetX() {
        return MonopolyCanvas.offsetX;
    }
    
    public static int getOffsetY() {
        return MonopolyCanvas.offsetY;
    }
    
    public static Graphics getGraphics() {
        return MonopolyCanvas.graphics;
    }
    
    private static void setColor(final int color) {
        MonopolyCanvas.graphics.setColor(color);
    }
    
    public static void drawBottomBar() {
        // Draws straight to graphics from 8 px above the bottom edge, bypassing the offset and
        // clipRect.
        MonopolyCanvas.graphics.setColor(4228177);
        MonopolyCanvas.graphics.fillRect(0, MonopolyCanvas.instance.getHeight() - 8, MonopolyCanvas.instance.getWidth(), 16);
    }
    
    /**
     * Redirects drawing into another Graphics of size width x height with origin 0,0. It must be
     * paired with endSubDraw, which restores the state and pops the clip. Nesting is not supported,
     * since only one saved set exists.
     */
    public static void beginSubDraw(final Graphics graphics, final int width, final int height) {
        MonopolyCanvas.savedGraphics = MonopolyCanvas.graphics;
        MonopolyCanvas.savedOffsetX = MonopolyCanvas.offsetX;
        MonopolyCanvas.savedOffsetY = MonopolyCanvas.offsetY;
        MonopolyCanvas.savedCanvasWidth = MonopolyCanvas.canvasWidth;
        MonopolyCanvas.savedCanvasHeight = MonopolyCanvas.canvasHeight;
        pushClip();
        MonopolyCanvas.graphics = graphics;
        MonopolyCanvas.offsetX = 0;
        MonopolyCanvas.offsetY = 0;
        // This limits only clipRect. canvasWidth and canvasHeight keep their values, and
        // endSubDraw restores the saved copies.
        setClipArea(0, 0, width, height);
    }
    
    public static void endSubDraw() {
        // graphics is restored before popClip, so the saved clip goes back onto the original
        // Graphics.
        MonopolyCanvas.offsetX = MonopolyCanvas.savedOffsetX;
        MonopolyCanvas.offsetY = MonopolyCanvas.savedOffsetY;
        MonopolyCanvas.canvasWidth = MonopolyCanvas.savedCanvasWidth;
        MonopolyCanvas.canvasHeight = MonopolyCanvas.savedCanvasHeight;
        MonopolyCanvas.graphics = MonopolyCanvas.savedGraphics;
        popClip();
    }
}
