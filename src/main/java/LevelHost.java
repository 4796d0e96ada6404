import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// The player's island: its map and objects, the islanders on it, and the level progress.
public final class LevelHost {
    // the island's objects: {type, x, y} in map pixels, back to front.
    //  types 1-3 and 45-47 are the islanders' places (45-47 facing the other way),
    //  18-20 fruit trees with two fruit each, the others scenery
    private static final int[][] OBJECTS =
    {
        {6,550,95}, {9,410,96}, {7,588,110}, {11,539,112}, {18,620,120}, {12,316,123},
        {9,503,131}, {8,726,135}, {12,513,136}, {20,400,140}, {6,466,142}, {8,686,152},
        {6,244,159}, {7,187,170}, {7,774,176}, {8,736,177}, {6,456,179}, {13,541,183},
        {9,646,184}, {13,530,185}, {7,544,191}, {10,550,193}, {5,556,193}, {8,289,196},
        {5,284,199}, {18,250,200}, {11,646,200}, {8,355,203}, {5,675,208}, {4,174,208},
        {4,739,210}, {7,570,211}, {12,382,212}, {5,693,213}, {5,339,218}, {12,301,218},
        {19,700,220}, {11,182,221}, {7,671,223}, {10,141,223}, {8,802,229}, {5,254,229},
        {6,620,231}, {9,145,231}, {4,361,232}, {8,706,234}, {9,751,234}, {10,759,238},
        {4,740,238}, {11,786,240}, {6,598,241}, {12,321,242}, {8,794,243}, {7,636,243},
        {12,309,246}, {6,796,261}, {7,272,261}, {6,697,262}, {12,639,263}, {6,702,264},
        {5,209,266}, {5,370,266}, {5,786,269}, {11,733,270}, {5,691,273}, {13,804,274},
        {6,626,281}, {5,192,281}, {9,594,282}, {11,248,283}, {8,334,283}, {1,470,290},
        {45,530,290}, {12,164,291}, {11,639,292}, {12,234,293}, {4,716,295}, {13,304,296},
        {10,256,299}, {2,360,300}, {46,600,300}, {19,300,300}, {9,698,300}, {13,744,300},
        {12,673,300}, {12,579,300}, {9,154,302}, {7,333,305}, {12,421,309}, {4,414,311},
        {5,317,311}, {7,401,318}, {6,219,319}, {20,760,320}, {12,680,321}, {7,481,322},
        {12,182,326}, {11,374,328}, {7,515,333}, {10,776,334}, {9,289,338}, {5,586,344},
        {11,208,345}, {4,551,354}, {4,494,366}, {8,495,370}, {3,420,380}, {47,560,380},
        {9,463,383}, {12,429,390},    };

    // the five spots of the map: play, (unused), wardrobe, progress, records
    private static final int[][] SPOTS = {{480, 250}, {600, 150}, {330, 170}, {640, 330}, {330, 350}};

    // the islanders' places in order: the player's first
    private static final int[] PLACE_TYPES = {1, 45, 2, 46, 3, 47};

    /**
     * One profile for each islander place, 6 in all.
     */
    private static final int MAX_PROFILES = PLACE_TYPES.length;
    private static final int REWARD_TIME = 5000;
    private static final int FRUIT_TIME = 3000;

    public int level;
    public String name;
    public String displayName;
    // island levels reached, 1 to 5
    public int filled = 1;
    // total points when the current level began
    public int pointsOffset;
    // level-ups so far
    public int levelUps;
    public boolean levelUpFlag;
    public boolean unlockFlag;
    public boolean pendingResume;
    public boolean pendingBack;
    public int profileCount = 1;
    // in 24 x 12 px tiles
    public int mapWidth = 40;
    public int mapHeight = 40;
    public Sprite mapView;
    /**
     * The same array as OBJECTS, not a copy.
     */
    public int[][] tiles = OBJECTS;
    // per object two fruit: 0 none, 1 to 3 the kind
    public byte[] unitFlags = new byte[OBJECTS.length << 1];
    private LevelData[] profiles = new LevelData[MAX_PROFILES];
    private Sprite[] sprites;
    private int totalPoints;
    private int reserve;
    private int rewardTime;
    private int fruitTime;

    public LevelHost(int level) {
        this("", level);
    }

    public LevelHost(String name, int level) {
        this.name = name;
        displayName = name;
        this.level = level;
        for (int i = 0; i < unitFlags.length; i++) {
            // 0 to 3: no fruit or one of three kinds.
            unitFlags[i] = (byte) (Board.random() % 4);
        }
    }

    public final void init(Sprite[] sprites, Image map) {
        this.sprites = sprites;
        mapView = new Sprite(new short[]{(short) map.getWidth(), (short) map.getHeight(), 0, 0, 1, 0, 0}, false);
        mapView.image = map;
        placeProfiles();
    }

    // Time passes: the islanders move, fruit grows, the level-up and reward flags are taken.
    public final void advance(int ms) {
        for (int i = 0; i < profileCount; i++) {
            getProfile(i).advance(ms);
        }
        fruitTime += ms;
        if (fruitTime >= FRUIT_TIME) {
            // Resets to 0 rather than subtracting, so overshoot is lost. Each time one random
            // fruit slot is re-rolled and may come out empty.
            fruitTime = 0;
            unitFlags[Board.random() % unitFlags.length] = (byte) (Board.random() % 4);
        }
        if (levelUpFlag) {
            levelUpFlag = false;
            if (!isTopLevel()) {
                // Uses the goal of the level being left, so it must come before filled++. Example:
                // goal 100, offset 0, total 130 gives offset 100 and reserve 30.
                pointsOffset += getGoal();
                filled++;
                level++;
                reserve = totalPoints - pointsOffset;
            }
        }
        if (unlockFlag) {
            unlockFlag = false;
            rewardTime = REWARD_TIME;
        }
        if (rewardTime > 0) {
            // May go below 0; hasReward tests > 0.
            rewardTime -= ms;
        }
    }

    // Profile 0 is the player's.
    public final LevelData getProfile(int i) {
        // The player's data lives in DCLonely.saveData, so profiles[0] is never filled.
        return i == 0 ? DCLonely.saveData : profiles[i];
    }

    public final void setProfileCount(int count) {
        // Only grows, and a smaller count keeps the old objects. More than 6 is out of range.
        for (int i = profileCount; i < count; i++) {
            profiles[i] = new LevelData("", 0, false);
        }
        profileCount = count;
    }

    public final String getProfileName(int i) {
        return getProfile(i).name;
    }

    // Puts each islander on its place of the map.
    public final void placeProfiles() {
        for (int i = 0; i < profileCount; i++) {
            LevelData profile = getProfile(i);
            profile.sprites = sprites;
            for (int id = 0; id < OBJECTS.length; id++) {
                // Each place type appears once in OBJECTS, so exactly one id matches. Profile i
                // takes PLACE_TYPES[i].
                if (OBJECTS[id][0] == PLACE_TYPES[i]) {
                    profile.placeIndex = id;
                }
            }
        }
    }

    public final int getStageX(int spot) {
        return SPOTS[spot][0];
    }

    public final int getStageY(int spot) {
        return SPOTS[spot][1];
    }

    public final int getSpawnX(int profile) {
        return OBJECTS[getProfile(profile).placeIndex][1];
    }

    public final int getSpawnY(int profile) {
        return OBJECTS[getProfile(profile).placeIndex][2];
    }

    public final boolean isFlipped(int profile) {
        return OBJECTS[getProfile(profile).placeIndex][0] >= 45;
    }

    // Sprite of an object type; the facing places share their art.
    public static int getSpriteIndex(int tileType) {
        // Example: 1 and 45 both give 4, 46 gives 5, 18 gives 21.
        return tileType >= 45 ? tileType - 41 : tileType + 3;
    }

    // Progress

    public final void addScore(int points) {
        totalPoints += points;
    }

    public final int getTotalPoints() {
        return totalPoints;
    }

    // Points the current level asks for; 0 at the last level.
    public final int getGoal() {
        // levelThresholds is read at filled 1 to 4.
        return isTopLevel() ? 0 : GameMenu.levelThresholds[filled];
    }

    // Points still wanted for the next level.
    public final int getPointsNeeded() {
        // Example: goal 200, offset 100, total 250 gives 50.
        return Math.max(0, getGoal() - (totalPoints - pointsOffset));
    }

    // Points carried over into the current level when it was reached.
    public final int getReserve() {
        return reserve;
    }

    // The last level is reached.
    public final boolean isTopLevel() {
        return filled >= 5;
    }

    // The next level is earned.
    public final boolean isLevelUpDue() {
        return !isTopLevel() && getPointsNeeded() == 0;
    }

    public final boolean hasReward(boolean clear) {
        boolean shown = rewardTime > 0;
        if (clear) {
            rewardTime = 0;
        }
        return shown;
    }

    public final void setBonusAwarded(boolean awarded) {
        rewardTime = awarded ? REWARD_TIME : 0;
    }

    public final void writeState(DataOutputStream out) throws IOException {
        out.writeInt(level);
        out.writeInt(filled);
        out.writeInt(pointsOffset);
        out.writeInt(reserve);
        out.writeInt(totalPoints);
        out.writeInt(levelUps);
        out.writeInt(profileCount);
        // Profile 0 is not written here. readState must read in the same order.
        for (int i = 1; i < profileCount; i++) {
            profiles[i].writeState(out);
        }
    }

    public final void readState(DataInputStream in) throws IOException {
        level = in.readInt();
        filled = in.readInt();
        pointsOffset = in.readInt();
        reserve = in.readInt();
        totalPoints = in.readInt();
        levelUps = in.readInt();
        // Creates the profile objects before their state is read into them.
        setProfileCount(in.readInt());
        for (int i = 1; i < profileCount; i++) {
            profiles[i].readState(in);
        }
    }
}
