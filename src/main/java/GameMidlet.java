import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: start-up, menus and the screens around play, plus the static services the game
 * calls (texts, settings and score records, sound, stage data).
 */
public final class GameMidlet extends MIDlet implements CommandListener {

    /**
     * Texts indexed by id; ids missing from /3_0.bin read as "".
     */
    public static String[] texts;
    public static String[] statLabels = new String[10];
    public static String[] hintTexts = new String[13];
    public static String loadingText;
    public static String menuPrefix;
    public static String speedUnit;

    public static ResourceLoader resources;

    public static boolean[] settings = new boolean[5];
    /**
     * RMS "s.dat" records 1..4: reserved, score tables, settings, career save.
     */
    public static byte[][] records = new byte[4][];
    /**
     * Top-5 tables, best first: table 0 is the career, table k+1 stage k.
     */
    public static String[][] scoreNames;
    public static int[][] scores;
    public static int[] scoreCounts;
    public static int scoreTable;

    public static SoundPlayer soundPlayer;
    /**
     * Parallel to PRIOS; a sound's slot is its index here, and playSound takes the id, not the
     * slot.
     */
    public static final int[] SOUND_IDS = {2, 4, 5, 6, 8, 9};
    public static final int[] PRIOS = {1, 2, 2, 3, 1, 2};

    public static int levelType;
    public static int objectiveType;
    public static int startX;
    public static int startY;
    public static int startAngle;
    public static int timeLimit;
    public static int damageLimit;
    public static int minSpeed;
    public static int maxSpeed;
    public static int parTime;
    public static int catchDistance;
    public static int escapeDistance;
    public static int wreckThreshold;
    public static int exitEnabled;
    public static boolean quitKeyEnabled;
    public static boolean muteHitSounds;
    public static int playerVehicle;
    public static int opponent0Type;
    public static int opponent0X;
    public static int opponent0Y;
    public static int opponent1Type;
    public static int opponent1X;
    public static int opponent1Y;
    public static int trafficCount;
    public static int spawnValueA;
    public static int spawnValueB;
    public static int spawnValueC;
    public static int spawnValueD;
    public static int remainingTargets;
    public static int actionCount;
    /**
     * Parked rows {x px, y px, heading deg << 10, kind (6 = empty), variant, damage, smoke ms}.
     */
    public static int[][] vehicles = new int[18][7];
    /**
     * Rows from vehicleCount on keep the empty state clearVehicles gives them (kind 6).
     */
    public static int vehicleCount;
    /**
     * Wave rows {x px, y px, extra seconds, repair}; a null text passes the wave silently.
     */
    public static int[][] waves;
    public static String[] waveTexts;
    /**
     * Intro, retry, complete and failed texts of the stage.
     */
    public static String[] stageTexts;

    public int screenId;
    public Command selectCommand;
    public Command backCommand;
    public volatile boolean busy;
    public GameCanvas canvas;
    public int loadPercent;
    public boolean splashDone;
    /**
     * Main-menu item i runs action menuActions[i] (0 new career .. 5 exit); its label is text
     * 200 + action.
     */
    public int[] menuActions;

    /**
     * Also runs on every resume; only the first call builds the canvas and loads the stores.
     */
    public final void startApp() {
        if (canvas != null) {
            // The canvas is still current: a setCurrent would hide it again after this resume.
            onShow();
            return;
        }
        // The texts are read through the loader, so it is created first.
        resources = new ResourceLoader();
        loadTexts();
        selectCommand = new Command(getText(97), Command.OK, 1);
        backCommand = new Command(getText(206), Command.BACK, 2);

        // One career table plus one per stage, which makes 7.
        int tables = 1 + Actor.stageLevels.length;
        scoreNames = new String[tables][5];
        scores = new int[tables][5];
        scoreCounts = new int[tables];
        GameEngine.loadAllRecords();
        // saveAllRecords deletes the store before it writes, and a null record would stop it there.
        if (records[0] == null) {
            records[0] = new byte[4];
        }
        if (records[1] == null) {
            records[1] = encodeScores();
        }
        if (records[2] == null) {
            // By default sound and vibration are on. settings is read from this record, so it must
            // hold at least settings.length bytes.
            records[2] = new byte[]{1, 1, 0, 0, 0};
        }
        if (records[3] == null) {
            records[3] = GameEngine.buildSaveData(true);
        }
        decodeScores(records[1]);
        for (int i = 0; i < settings.length; i++) {
            settings[i] = records[2][i] != 0;
        }

        soundPlayer = new SoundPlayer(this, resources);
        soundPlayer.loadSounds(SOUND_IDS, PRIOS);
        // The host hands out a player even for a missing file, and that player never reports its
        // stop, so play would wait for good: a slot without a file is left empty, as a failed load.
        for (int i = 0; i < SOUND_IDS.length; i++) {
            if (getClass().getResourceAsStream("/" + SOUND_IDS[i] + ".mid") == null
                    && getClass().getResourceAsStream("/" + SOUND_IDS[i] + ".wav") == null) {
                soundPlayer.players[i] = null;
            }
        }
        soundPlayer.soundEnabled = settings[0];
        soundPlayer.vibrateEnabled = settings[1];

        canvas = new GameCanvas(this);
        GameEngine.initialize(this);
        GameEngine.setCanvas(canvas);
        canvas.initLayout();
        GameEngine.loadBackground(true);
        busy = false;
        canvas.showLoading(-1, 1500);
    }

    public final void pauseApp() {
        onHide();
    }

    public final void destroyApp(boolean unconditional) {
        // The canvas thread is stopped before the records are saved.
        canvas.stopThread();
        soundPlayer.stop();
        GameEngine.saveAllRecords();
    }

    public final void onSplashDone() {
        // A second call would reload the background and start the thread again.
        if (splashDone) {
            return;
        }
        splashDone = true;
        canvas.state = 3;
        GameEngine.releaseBackground(true);
        GameEngine.loadBackground(false);
        // The canvas thread ends at once in any state but 2 and 3, and then never restarts.
        canvas.startThread();
        showMainMenu();
    }

    public final void onHide() {
        canvas.stopThread();
        soundPlayer.stop();
    }

    public final void onShow() {
        if (canvas.state == 2 || canvas.state == 3) {
            canvas.resumeIfPaused();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        boolean back = c == backCommand;
        switch (screenId) {
            case 1:
                // The item index maps through menuActions, which leaves out action 1 when no save
                // is readable.
                menuAction(menuActions[canvas.selectedIndex]);
                break;
            case 2:
                if (back) {
                    showMainMenu();
                } else {
                    // Mode 1 plays the stage picked in this list; menu action 0 starts mode 0.
                    GameEngine.mode = 1;
                    GameEngine.selectedStage = canvas.selectedIndex;
                    GameEngine.resetStats();
                    startRun();
                }
                break;
            case 3:
                if (back) {
                    saveSettings();
                    showMainMenu();
                } else {
                    int item = canvas.selectedIndex;
                    // The toggle stays in memory until Back calls saveSettings.
                    settings[item] = !settings[item];
                    showSettings();
                    // showSettings rebuilds the list, so the cursor is put back on the item just
                    // toggled.
                    canvas.selectedIndex = item;
                }
                break;
            case 4:
            case 31:
            case 32:
                showMainMenu();
                break;
            case 43:
            case 44:
                if (GameEngine.gameRunning) {
                    // Screen 44 always answers with choice 0.
                    int result = GameEngine.stateAction(screenId == 43 ? canvas.selectedIndex : 0);
                    // 1 and -1 mean the engine has already shown the next screen.
                    if (result == 24 || result == 25) {
                        screenId = 24;
                        canvas.removeCommand(selectCommand);
                        canvas.state = 2;
                        canvas.repaint();
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void menuAction(int action) {
        switch (action) {
            case 0:
                GameEngine.mode = 0;
                GameEngine.resetStats();
                startRun();
                break;
            case 1:
                // Record 4 is records[3], the career save, read here with true; showMainMenu reads
                // it with false to decide whether to offer it.
                GameEngine.readSave(GameEngine.openRecordStream("s.dat", 4), true);
                GameEngine.mode = 0;
                startRun();
                break;
            case 2:
                String[] names = new String[Actor.stageLevels.length];
                for (int k = 0; k < names.length; k++) {
                    // Text 300 + k names stage k; scoreText finds the same name as 299 + table,
                    // since table k + 1 holds stage k.
                    names[k] = getText(300 + k);
                }
                showList(2, getText(202), names, true);
                break;
            case 3:
                screenId = 4;
                StringBuffer text = new StringBuffer(scoreText(0));
                for (int table = 1; table < scoreCounts.length; table++) {
                    text.append("\n\n").append(scoreText(table));
                }
                showScoreText(text.toString(), true);
                break;
            case 4:
                showSettings();
                break;
            default:
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }

    public final void showMainMenu() {
        DataInputStream save = GameEngine.openRecordStream("s.dat", 4);
        boolean resumable = save != null && GameEngine.readSave(save, false);
        // Labels are text 200 + action, so dropping action 1 keeps every label on its action.
        menuActions = resumable ? new int[]{0, 1, 2, 3, 4, 5} : new int[]{0, 2, 3, 4, 5};
        String[] items = new String[menuActions.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = getText(200 + menuActions[i]);
        }
        showList(1, getText(128), items, false);
    }

    public final void showSettings() {
        // Only settings 0 and 1 are listed; texts 209 and 210 show their two states.
        String[] items = new String[2];
        for (int i = 0; i < 2; i++) {
            items[i] = getText(207 + i) + ": " + getText(settings[i] ? 209 : 210);
        }
        showList(3, getText(204), items, true);
    }

    public final void showList(int id, String title, String[] items, boolean back) {
        screenId = id;
        canvas.showMenu(title, items, false);
        canvas.setMenuPosition(true);
        setCommands(true, back);
        canvas.repaint();
    }

    public final void showScoreText(String text, boolean back) {
        canvas.showText(getText(203), text);
        canvas.setMenuPosition(true);
        setCommands(true, back);
        canvas.repaint();
    }

    public final void setCommands(boolean select, boolean back) {
        if (select) {
            canvas.addCommand(selectCommand);
        } else {
            canvas.removeCommand(selectCommand);
        }
        if (back) {
            canvas.addCommand(backCommand);
        } else {
            canvas.removeCommand(backCommand);
        }
    }

    public final void startRun() {
        setCommands(false, false);
        screenId = 39;
        canvas.startGame();
    }

    public final void displayText(int id, String msg, boolean fullScreen, String title) {
        // The intro that state 2 shows before the loader has finished is dropped.
        if (!GameEngine.gameRunning) {
            return;
        }
        screenId = id;
        canvas.showText(title, msg == null ? "" : msg);
        canvas.setMenuPosition(fullScreen);
        setCommands(true, false);
        canvas.state = 3;
        canvas.repaint();
    }

    public final void displayList(int id, String[] items, boolean fullScreen, String title) {
        screenId = id;
        canvas.showMenu(title, items, false);
        canvas.setMenuPosition(fullScreen);
        setCommands(true, false);
        canvas.state = 3;
        canvas.repaint();
    }

    public final void showScreen(int id) {
        if (id == 39) {
            screenId = 39;
            canvas.showText(null, GameEngine.statusText);
            canvas.setMenuPosition(true);
            setCommands(false, false);
            canvas.state = 3;
            canvas.repaint();
            return;
        }
        screenId = id;
        // Screen 31 shows the career table; any other shows the table in scoreTable.
        showScoreText(scoreText(id == 31 ? 0 : scoreTable), false);
    }

    /**
     * Inserts into a top-5 table, best first; a score equal to an old one goes below it. A score
     * below a full table is dropped, but the table is still shown and saved.
     */
    public final void submitScore(String name, int score, int table) {
        int n = scoreCounts[table];
        int place = 0;
        while (place < n && scores[table][place] >= score) {
            place++;
        }
        if (place < 5) {
            // Rows from place on move one down; a full table loses its fifth. Example: n = 5,
            // place 1: rows 1..3 move to 2..4 and the old row 4 is lost.
            for (int i = n < 5 ? n : 4; i > place; i--) {
                scores[table][i] = scores[table][i - 1];
                scoreNames[table][i] = scoreNames[table][i - 1];
            }
            scores[table][place] = score;
            scoreNames[table][place] = name;
            if (n < 5) {
                scoreCounts[table] = n + 1;
            }
        }
        scoreTable = table;
        records[1] = encodeScores();
        GameEngine.saveAllRecords();
    }

    public final void saveSettings() {
        records[2] = new byte[settings.length];
        for (int i = 0; i < settings.length; i++) {
            records[2][i] = (byte) (settings[i] ? 1 : 0);
        }
        soundPlayer.soundEnabled = settings[0];
        soundPlayer.vibrateEnabled = settings[1];
        GameEngine.saveAllRecords();
    }

    public final boolean canContinue() {
        // The save is written before this always returns true.
        records[3] = GameEngine.buildSaveData(false);
        GameEngine.saveAllRecords();
        return true;
    }

    public final void drawProgressBar(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, h - 1);
        // Fills loadPercent of the width; 40 of w = 100 is 40 px.
        g.fillRect(x, y, w * loadPercent / 100, h);
    }

    /**
     * Blends c1 (top) into c2 (bottom) per RGB channel in one-pixel rows; only vertical blends are
     * asked for. The last three ints are not used.
     */
    public static final void fillGradient(Graphics g, boolean vertical, int x, int y, int w, int h, int c1, int c2, int p, int q, int r) {
        for (int i = 0; i < h; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = c1 >> shift & 0xFF;
                // Row 0 is c1 and row h - 1 is c2. max(1, h - 1) keeps h = 1 from dividing by
                // zero, and the loop covers blue, green and red at shifts 0, 8 and 16.
                color |= (from + ((c2 >> shift & 0xFF) - from) * i / Math.max(1, h - 1)) << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, 1);
        }
    }

    public static final String getText(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    public static final void loadTexts() {
        DataInputStream in = resources.openStream(3, 0);
        try {
            // Format: int count, then count x (int id, UTF text). Ids may come in any order and
            // leave gaps, and a repeated id keeps the later text.
            int n = in.readInt();
            int[] ids = new int[n];
            String[] strings = new String[n];
            int size = 0;
            for (int i = 0; i < n; i++) {
                ids[i] = in.readInt();
                strings[i] = in.readUTF();
                // Size ends at the largest id + 1, so texts can be indexed by id.
                size = Math.max(size, ids[i] + 1);
            }
            in.close();
            texts = new String[size];
            for (int i = 0; i < n; i++) {
                texts[ids[i]] = strings[i];
            }
        } catch (IOException e) {
            // A read error ends start-up, with the file named in the message.
            throw new RuntimeException("/3_0.bin: " + e);
        }
        for (int i = 0; i < statLabels.length; i++) {
            statLabels[i] = getText(150 + i);
        }
        for (int i = 0; i < hintTexts.length; i++) {
            hintTexts[i] = getText(160 + i);
        }
        loadingText = getText(180);
        // A screen whose third line starts with menuPrefix ignores keys: the loading screen.
        menuPrefix = loadingText;
        speedUnit = getText(181);
    }

    public static final String scoreText(int table) {
        // Table 0 is headed by text 211, and table k by text 212 and the stage name.
        StringBuffer text = new StringBuffer(table == 0 ? getText(211) : getText(212) + ": " + getText(299 + table));
        for (int i = 0; i < scoreCounts[table]; i++) {
            text.append('\n').append(i + 1).append(". ").append(scoreNames[table][i]).append(' ').append(scores[table][i]);
        }
        return text.toString();
    }

    /**
     * Record 2: int tableCount; per table int n, then n x (UTF name, int score).
     */
    public static final byte[] encodeScores() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // decodeScores reads these fields in this order, so both must change together.
            out.writeInt(scoreCounts.length);
            for (int table = 0; table < scoreCounts.length; table++) {
                out.writeInt(scoreCounts[table]);
                for (int i = 0; i < scoreCounts[table]; i++) {
                    out.writeUTF(scoreNames[table][i]);
                    out.writeInt(scores[table][i]);
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    public static final void decodeScores(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            // A short or empty record ends the read at the first missing field; tables not reached
            // keep what they held.
            int tables = in.readInt();
            for (int table = 0; table < tables; table++) {
                scoreCounts[table] = in.readInt();
                for (int i = 0; i < scoreCounts[table]; i++) {
                    scoreNames[table][i] = in.readUTF();
                    scores[table][i] = in.readInt();
                }
            }
        } catch (IOException e) {
        }
    }

    public static final void playSound(int n) {
        // Searches from the last slot; an id not in SOUND_IDS plays nothing.
        int slot = SOUND_IDS.length - 1;
        while (slot >= 0 && SOUND_IDS[slot] != n) {
            slot--;
        }
        // Sound 2 is asked for every tick, and play would stop and wait on the game thread.
        if (slot < 0 || !settings[0] || soundPlayer.playing && soundPlayer.currentIndex == slot) {
            return;
        }
        soundPlayer.play(slot, 1);
    }

    /**
     * Reads /2_<key>.bin. Every field is rewritten, because play changes the parked rows.
     */
    public static final void loadStage(int key) {
        DataInputStream in = resources.openStream(2, key);
        try {
            // The file holds exactly these fields in this order; any change here must match the
            // file.
            levelType = in.readInt();
            objectiveType = in.readInt();
            startX = in.readInt();
            startY = in.readInt();
            // Angles in the file are whole degrees, shifted into heading units.
            startAngle = in.readInt() << 10;
            timeLimit = in.readInt();
            damageLimit = in.readInt();
            minSpeed = in.readInt();
            maxSpeed = in.readInt();
            parTime = in.readInt();
            catchDistance = in.readInt();
            escapeDistance = in.readInt();
            wreckThreshold = in.readInt();
            exitEnabled = in.readInt();
            quitKeyEnabled = in.readBoolean();
            muteHitSounds = in.readBoolean();
            playerVehicle = in.readInt();
            opponent0Type = in.readInt();
            opponent0X = in.readInt();
            opponent0Y = in.readInt();
            opponent1Type = in.readInt();
            opponent1X = in.readInt();
            opponent1Y = in.readInt();
            trafficCount = in.readInt();
            spawnValueA = in.readInt();
            spawnValueB = in.readInt();
            spawnValueC = in.readInt();
            spawnValueD = in.readInt();
            remainingTargets = in.readInt();
            actionCount = in.readInt();
            // Cleared first, so rows past the new count are empty again.
            clearVehicles();
            vehicleCount = in.readInt();
            for (int i = 0; i < vehicleCount; i++) {
                // Six columns per row come from the file; column 6 (smoke ms) stays 0.
                for (int j = 0; j < 6; j++) {
                    vehicles[i][j] = in.readInt();
                }
                // Same degree-to-heading shift as startAngle.
                vehicles[i][2] <<= 10;
            }
            int count = in.readInt();
            waves = new int[count][4];
            waveTexts = new String[count];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    waves[i][j] = in.readInt();
                }
                String text = in.readUTF();
                // An empty text is stored as null, which passes the wave silently.
                waveTexts[i] = text.length() == 0 ? null : text;
            }
            for (int i = 0; i < 4; i++) {
                // stageTexts is filled in place, so it must already hold four slots, as
                // resetLevelData gives it.
                stageTexts[i] = in.readUTF();
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("/2_" + key + ".bin: " + e);
        }
    }

    public static final void clearVehicles() {
        for (int i = 0; i < vehicles.length; i++) {
            for (int j = 0; j < 7; j++) {
                vehicles[i][j] = 0;
            }
            // 6 marks an empty row.
            vehicles[i][3] = 6;
        }
    }

    public static final int getWaveCount() {
        return waves.length;
    }

    public static final int[] getWave(int i) {
        return waves[i];
    }

    public static final String waveText(int i) {
        return waveTexts[i];
    }

    public static final String introText() {
        return stageTexts[0];
    }

    public static final String retryText() {
        return stageTexts[1];
    }

    public static final String completeText() {
        return stageTexts[2];
    }

    public static final String failedText() {
        return stageTexts[3];
    }

    public static final void useAction() {
        actionCount--;
    }

    /**
     * Runs once from GameEngine.initialize, before any actor exists.
     */
    public static final void resetLevelData() {
        levelType = objectiveType = 0;
        startX = startY = startAngle = 0;
        timeLimit = damageLimit = minSpeed = maxSpeed = -1;
        parTime = 0;
        catchDistance = escapeDistance = -1;
        wreckThreshold = exitEnabled = 0;
        quitKeyEnabled = muteHitSounds = false;
        playerVehicle = 0;
        opponent0Type = opponent1Type = -1;
        opponent0X = opponent0Y = opponent1X = opponent1Y = 0;
        trafficCount = spawnValueA = spawnValueB = spawnValueC = spawnValueD = 0;
        remainingTargets = actionCount = 0;
        clearVehicles();
        vehicleCount = 0;
        waves = new int[0][];
        waveTexts = new String[0];
        stageTexts = new String[]{"", "", "", ""};
        // Null grids make the next prepareLevel rebuild them.
        Grid.owner = Grid.nav = null;
        Grid.armed[0] = Grid.armed[1] = false;
        GameEngine.regionCount = 0;
    }

    // per opponent: the Unit state it is armed with, and the actor it heads for (15 none)
    public static int[] behaviour = new int[2];
    public static int[] target = new int[2];

    /**
     * Loader thread, after the level is laid out: grid and regions (only for a new map), then
     * every unit, then the opponents and traffic of the stage through onEvent(2).
     */
    public static final void prepareLevel(boolean levelChanged) {
        // Grid, nav and regions are rebuilt only for a new map or when none exists yet; the
        // per-run state below is reset every time.
        if (levelChanged || Grid.owner == null) {
            int w = GameEngine.layerWidths[0];
            int h = GameEngine.layerHeights[0];
            Grid.W = w;
            Grid.H = h;
            Grid.nav = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int t = GameEngine.layerData[0][y][x] & 0xFF;
                    // A tile with a trigger takes its nav value from column 8; any other tile is
                    // solid (16).
                    Grid.nav[y * w + x] = (byte) (t < GameEngine.triggerCount
                            ? GameEngine.triggerData[t][8] : 16);
                }
            }
            Grid.owner = new byte[w * h];
            GameEngine.regionCount = 0;
            Region.buildRegionGraph();
        }
        for (int i = 0; i < Grid.owner.length; i++) {
            // Every cell is set to 15 at the start of each run, whether the grid was rebuilt or
            // reused.
            Grid.owner[i] = 15;
        }
        Grid.armed[0] = false;
        Grid.armed[1] = false;
        Grid.trafficCap = 0;
        GameEngine.liveTraffic = 0;
        // All 9 units are bound to their slot index.
        for (int i = 0; i < 9; i++) {
            GameEngine.unitStates[i].bindIndex(i);
            // a bump window left from the last level would outlast the restarted clock
            GameEngine.unitStates[i].bumpEnd = 0;
        }
        GameEngine.opponentRoutes[0].reset();
        GameEngine.opponentRoutes[1].reset();
        // the player's unit reserves its body cells, so traffic plans round it
        GameEngine.unitStates[0].state = 2;
        // Spawning comes last, after every unit above has been reset.
        GameEngine.onEvent(2, 0);
    }

    public static final void updateOpponents(int dt) {
        // unit 0 first: the player's cells are reserved before anyone plans
        for (int i = 0; i < 7; i++) {
            GameEngine.unitStates[i].update(dt);
        }
        Unit.assignFreeUnit(dt);
        for (int i = 0; i < 7; i++) {
            int[] d = GameEngine.spritePos[i];
            // moving is set only in levelType 1, and only for a nonzero step.
            GameEngine.actors[i].moving = levelType == 1 && (d[0] != 0 || d[1] != 0);
        }
    }

    /**
     * Moves an active AI unit along its reserved cells. True when spritePos[i] is written here;
     * false leaves the body to physics (the player, wrecks, and the 800 ms after a bump).
     */
    public static final boolean steerUnit(int i, int dt) {
        // Only units 1..6 run on rails; every other index is left to physics.
        if (i < 1 || i > 6) {
            return false;
        }
        Unit u = GameEngine.unitStates[i];
        if (!u.isActive() || GameEngine.actors[i].flipped
                || u.bumpEnd > GameEngine.reserveTime) {
            return false;
        }
        railStep(i, dt);
        return true;
    }

    // Head for the centre of the head cell of the ring at the unit's speed; stop and wait when
    // nothing is reserved ahead.
    private static final void railStep(int i, int dt) {
        Unit u = GameEngine.unitStates[i];
        Actor b = GameEngine.sprites[i];
        int[] out = GameEngine.spritePos[i];
        int[] d = u.auxVector;
        int[] aim = u.fetchPosition(u.tempVector);
        int v = u.computeSpeed();
        if (aim != null) {
            Vec2.sub(d, aim, GameEngine.actors[i].position);
        }
        // With no aim, no speed or the body already on its aim, the step is zero, speed is 0 and
        // the unit is marked stopped.
        if (aim == null || v <= 0 || d[0] == 0 && d[1] == 0) {
            Vec2.zero(out);
            b.speed = 0;
            u.stopped = true;
            return;
        }
        int len = Vec2.length(d);
        // angleOf counts from +x with y down, so subtracting 270 gives Actor's 0 = up: an aim
        // straight up (270) gives heading 0, and an aim to +x (0) gives 90.
        b.heading = GameEngine.wrapAngle(angleOf(d) - 270, 360) << 10;
        b.driftAngle = b.heading;
        b.useDriftAngle = false;
        b.direction = Actor.directionFor(b.heading);
        b.speed = v;
        u.stopped = false;
        // The step never passes the aim, and the long products keep d * step in range. Example: d
        // = (3072, 4096), len 5120, step 1024 gives out = (614, 819).
        int step = Math.min(len, v * dt / 100);
        out[0] = (int) ((long) d[0] * step / len);
        out[1] = (int) ((long) d[1] * step / len);
    }

    /**
     * Vehicles are driven by steerUnit. An armed opponent on foot inside a junction is skipped by
     * the tick, so it takes its rail step here.
     */
    public static final void steerOpponent(int dt, boolean key, int index) {
        Unit u = GameEngine.unitStates[index];
        // steerUnit writes spritePos, so it runs only after the three other tests pass.
        if (!u.hasDirectLink() || !u.isOnFoot() || !u.inJunction || !steerUnit(index, dt)) {
            return;
        }
        int[] d = GameEngine.spritePos[index];
        GameEngine.actors[index].translate(d[0], d[1]);
    }

    public static final int opponentIndex(int s) {
        // Opponent s is unit 1 + s; traffic k is unit 3 + k.
        return 1 + s;
    }

    public static final int trafficIndex(int k) {
        return 3 + k;
    }

    public static final void setOpponentMode(int m) {
        Grid.mode = m;
    }

    public static final void setOpponentPos(int s, int[] fixed) {
        GameEngine.unitStates[1 + s].applyPosition(fixed);
    }

    public static final void getOpponentSpawn(int s, int[] out) {
        Vec2.copy(out, GameEngine.unitStates[1 + s].lastPos);
    }

    public static final void setOpponentBehaviour(int s, int b) {
        behaviour[s] = b;
        // Command 2 is sent only when command 1 succeeds, and the opponent is armed only when both
        // do.
        if (GameEngine.processOpponentCommand(1, 0, false, 1 + s, s)
                && GameEngine.processOpponentCommand(2, 0, false, 1 + s, s)) {
            arm(s);
        }
    }

    // Links opponent s to its unit, on the leg from the junction nearest its body to the one
    // across the corridor it stands in. Its sprite must be set up already: linked units read it.
    private static final void arm(int s) {
        Unit u = GameEngine.unitStates[1 + s];
        Region[] neighbor = {null};
        Grid.armed[s] = true;
        Region r = Region.searchNearest(u.lastPos, neighbor);
        // A region with no link in any of its four directions gives no leg to ride, so the
        // opponent stays unarmed.
        if (r == null || r.links[0][2] == -1 && r.links[1][2] == -1 && r.links[2][2] == -1
                && r.links[3][2] == -1) {
            Grid.armed[s] = false;
            return;
        }
        u.start();
        u.state = behaviour[s];
        u.startNode = r;
        // Without a neighbour from the search, a random neighbour of r becomes the end node.
        u.endNode = neighbor[0] != null ? neighbor[0] : Region.randomNeighborExcept(r, null);
        // Only behaviours 10 and 11 follow a route, and it is cleared before use.
        if (behaviour[s] == 10 || behaviour[s] == 11) {
            u.route = GameEngine.opponentRoutes[s];
            u.route.reset();
        }
        u.targetActor = target[s];
    }

    public static final void setOpponentTarget(int s, int t) {
        target[s] = t;
        GameEngine.unitStates[1 + s].targetActor = t;
    }

    public static final void resetOpponents() {
        for (int s = 0; s < 2; s++) {
            removeOpponent(s);
            GameEngine.processOpponentCommand(5, 0, false, 1 + s, s);
        }
    }

    // Every frame while wrecked: the unit stays active so that a respawn can re-arm it.
    public static final void opponentWrecked(int s) {
        Unit u = GameEngine.unitStates[1 + s];
        u.state = 8;
        u.clearReservations();
    }

    public static final void removeOpponent(int s) {
        Grid.armed[s] = false;
        GameEngine.unitStates[1 + s].cancelAndReset();
        GameEngine.opponentRoutes[s].reset();
    }

    /**
     * A respawn point: the centre of a junction that Grid.activeRegion would accept, ignoring the
     * traffic cap. When none turns up pos is left alone and the caller tries again next frame.
     */
    public static final void findRespawn(Region[] out, int[] pos, int[] regionId) {
        // At most eight tries per call.
        for (int tries = 0; tries < 8; tries++) {
            Region r = Grid.spawnRegion();
            if (r != null) {
                r.copyCenter(pos);
                regionId[0] = r.id;
                if (out != null) {
                    out[0] = r;
                }
                return;
            }
        }
    }

    public static final boolean canRespawn(int s) {
        // Arms as a side effect; returns true when arming took.
        arm(s);
        return Grid.armed[s];
    }

    public static final void setTrafficCount(int n) {
        Grid.trafficCap = n;
    }

    // Spawn weights of traffic states 4..7; Unit.assignFreeUnit draws below their sum.
    public static final void setSpawnValue(int k, int v) {
        switch (k) {
            case 4:
                GameEngine.spawnWeight4 = v;
                break;
            case 5:
                GameEngine.spawnWeight5 = v;
                break;
            case 6:
                GameEngine.spawnWeight6 = v;
                break;
            case 7:
                GameEngine.spawnWeight7 = v;
                break;
            default:
                break;
        }
        // The sum is rebuilt on every call; a k outside 4..7 changes no weight.
        GameEngine.spawnWeightSum = GameEngine.spawnWeight4 + GameEngine.spawnWeight5
                + GameEngine.spawnWeight6 + GameEngine.spawnWeight7;
    }

    public static final void getTrafficSpawn(int k, int[] out) {
        Vec2.copy(out, GameEngine.unitStates[3 + k].lastPos);
    }

    public static final int trafficKind(int k) {
        return GameEngine.unitStates[3 + k].state;
    }

    public static final void setTrafficPos(int k, int[] fixed) {
        GameEngine.unitStates[3 + k].applyPosition(fixed);
    }

    // The one place the live traffic count drops; every way out of play passes here.
    public static final void releaseTraffic(int k, int unused) {
        Unit u = GameEngine.unitStates[3 + k];
        // The count drops only for a unit whose state is not 0, and never below 0.
        if (u.state != 0 && GameEngine.liveTraffic > 0) {
            GameEngine.liveTraffic--;
        }
        u.cancelAndReset();
    }

    public static final void removeTraffic(int k) {
        GameEngine.processTrafficCommand(5, 0, false, 3 + k, k);
        // The unit is released before the body is taken off.
        GameEngine.actors[3 + k].present = false;
    }

    // Every frame while wrecked; the wreck keeps the cells under its body.
    public static final void wreckTraffic(int k) {
        Unit u = GameEngine.unitStates[3 + k];
        u.state = 8;
        u.clearReservations();
    }

    /**
     * Types 0..4 are vehicle kinds; 5..14 are people (kind 5) in sheet variant (type - 5) % 5.
     */
    public static final void setupVehicle(Mover m, Object unused, int type) {
        if (type < 5) {
            // moveStep holds the kind, and computeDamage indexes MASS with it. Example: type 12 is
            // kind 5, variant 2.
            m.moveStep = type;
            m.variant = 0;
        } else {
            m.moveStep = 5;
            m.variant = (type - 5) % 5;
        }
    }

    public static final boolean isJunction(int x, int y) {
        int i = Grid.cellAt(x, y);
        // Nav 2 is a junction, and 1 and 2 are passable; off-map cells (cellAt below 0) are
        // neither.
        return i >= 0 && Grid.nav[i] == 2;
    }

    public static final boolean isPassable(int x, int y) {
        int i = Grid.cellAt(x, y);
        return i >= 0 && (Grid.nav[i] == 1 || Grid.nav[i] == 2);
    }

    // Solid (16) off the map too.
    public static final int navAt(int x, int y) {
        int i = Grid.cellAt(x, y);
        return i >= 0 ? Grid.nav[i] : 16;
    }

    // Also called while the regions are still growing.
    public static final Region regionAt(int x, int y) {
        // A linear scan over the regions built so far; the first match wins.
        for (int i = 0; i < GameEngine.regionCount; i++) {
            int[] b = GameEngine.regions[i].bounds;
            if (x >= b[0] && x < b[2] && y >= b[1] && y < b[3]) {
                return GameEngine.regions[i];
            }
        }
        return null;
    }

    // Fixed-point position to its cell.
    public static final void toCell(int[] fixed, int[] cellOut) {
        // Fixed point to whole px (>> 10), then divided by the cell size.
        cellOut[0] = (fixed[0] >> 10) / GameEngine.levelScaleX;
        cellOut[1] = (fixed[1] >> 10) / GameEngine.levelScaleY;
    }

    // sin(d) x1024 for d = 0..359
    public static final int[] sinTable = new int[360];
    // tan(d) x1024 for d = 0..45, searched by angleOf
    public static final int[] tanTable = new int[46];

    static {
        // CLDC has no Math.round.
        for (int d = 0; d < 360; d++) {
            // floor(x + 0.5) rounds halves up; sinTable[90] is 1024.
            sinTable[d] = (int) Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
        }
        for (int d = 0; d <= 45; d++) {
            tanTable[d] = (int) Math.floor(Math.tan(Math.toRadians(d)) * 1024 + 0.5);
        }
    }

    public static final int sin(int deg) {
        deg %= 360;
        if (deg < 0) {
            deg += 360;
        }
        return sinTable[deg];
    }

    public static final int cos(int deg) {
        // deg % 360 keeps deg + 90 in range, and sin wraps the rest: -10 gives sin(80), which is
        // cos(-10).
        return sin(deg % 360 + 90);
    }

    /**
     * Direction of v in whole degrees 0..359, screen axes: 0 = +x, 90 = +y (down), 270 = up.
     * (0,0) gives 0. CLDC has no atan2, so the nearest tangent is looked up in the first octant
     * and the result is mirrored into the right quadrant.
     */
    public static final int angleOf(int[] v) {
        long ax = Math.abs((long) v[0]);
        long ay = Math.abs((long) v[1]);
        long max = Math.max(ax, ay);
        if (max == 0) {
            return 0;
        }
        // t is the tangent of the angle to the nearer axis, x1024, in 0..1024.
        long t = (Math.min(ax, ay) << 10) / max;
        int k = 0;
        // Comparing 2t with the sum of two neighbours tests t against their midpoint, so k is the
        // nearest whole degree. Example: v = (1024, 1024) gives t = 1024, k = 45.
        while (k < 45 && (t << 1) > tanTable[k] + tanTable[k + 1]) {
            k++;
        }
        int deg = ay > ax ? 90 - k : k;
        if (v[0] < 0) {
            deg = 180 - deg;
        }
        // Example: (0, -5) first gives 90, then 360 - 90 = 270, which is up.
        if (v[1] < 0) {
            deg = 360 - deg;
        }
        // A slightly negative y on the +x side comes out as 360, which is folded to 0.
        return deg == 360 ? 0 : deg;
    }

    public static final void setMatrix(int[] m, int a, int b, int c, int d) {
        m[0] = a;
        m[1] = b;
        m[2] = c;
        m[3] = d;
    }

    public static final void transformVector(int[] out, int[] m, int[] v) {
        // m[0], m[1] are where x goes and m[2], m[3] where y goes, all x1024; long products keep
        // the sums in range.
        int x = (int) (((long) m[0] * v[0] + (long) m[2] * v[1]) >> 10);
        int y = (int) (((long) m[1] * v[0] + (long) m[3] * v[1]) >> 10);
        out[0] = x;
        out[1] = y;
    }

    /**
     * Side of the dominant axis of v: 0 up, 1 right, 2 down, 3 left.
     */
    public static final int directionOf(int[] v) {
        // Ties go to the x axis, and (0, 0) gives 3.
        if (Math.abs(v[0]) >= Math.abs(v[1])) {
            return v[0] > 0 ? 1 : 3;
        }
        return v[1] > 0 ? 2 : 0;
    }

    public static final int comparePoints(int[] a, int[] b) {
        // Tests only for equality: 0 when equal, 1 otherwise, with no order.
        return a[0] == b[0] && a[1] == b[1] ? 0 : 1;
    }

    /**
     * Facing of sprites[i] x1024 with y pointing up: (sin h, cos h).
     */
    public static final void getDirection(int i, int[] out) {
        int h = GameEngine.sprites[i].heading >> 10;
        // The y sign is opposite to Actor.directionVector, whose y points down.
        out[0] = sin(h);
        out[1] = cos(h);
    }

    /**
     * Integer multiply, not the fixed point Vec2.scale.
     */
    public static final void scale(int[] out, int[] v, int k) {
        // The result keeps v's scale times k, with no >> 10.
        out[0] = v[0] * k;
        out[1] = v[1] * k;
    }
}
