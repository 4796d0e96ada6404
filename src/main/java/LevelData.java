/*
 * Tracks one figure's progress through a fixed table of stage entries and paints it from eight
 * sprite parts. The constructor fills five slots with the first entry of each group and places a
 * cursor on the first entry that has both a delay and a label. advanceBy then spends time against
 * that entry's delay, counts each entry reached as pending and moves the cursor on through
 * seekNext. getLabels and markPending read the pending entries back, and resetPending clears the
 * count. writeState and readState store the progress fields in one fixed order, and the flag bits,
 * label cache and height cache are static, so all instances share them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class LevelData
{
    // sprite ids of the animated parts
    //   partSprites[part][variant][frame]
    private static final int[][][] partSprites =
    {
        { {63, 65},  {135,137} },
        { {59, 61},  {131,133} },
        { {55, 57},  {127,129} },
    };

    // text ids returned by getText
    private static final int textIds[] =
    {
        255,256,253,254,257
    };

    // stage entries
    //  { level, delay, textId, spriteId, slot, score, textId, spriteId, slot, score }
    //  columns 2-5 are used by variant 0, columns 6-9 by the other variant
    //  spriteId -1 = use the slot's default sprite
    private static final int[][] stageData =
    {
        {1,0,298,0,0,1,298,0,0,2},
        {1,0,278,69,1,3,319,143,1,3},
        {1,0,258,91,2,3,299,163,2,1},
        {1,0,268,79,3,1,309,151,3,3},
        {1,0,283,105,4,3,324,177,4,1},
        {1,0,288,113,0,1,288,185,0,1},
        {1,315,260,95,2,1,301,167,2,1},
        {1,315,267,77,3,2,308,149,3,1},
        {1,400,281,75,1,1,322,147,1,3},
        {1,400,282,103,4,2,323,175,4,1},
        {1,400,291,119,0,1,291,191,0,1},
        {1,400,263,-1,2,3,304,-1,2,3},
        {1,400,271,-1,3,1,312,-1,3,1},
        {2,530,279,71,1,2,320,141,1,2},
        {2,530,285,107,4,1,326,179,4,3},
        {2,673,273,85,3,2,314,157,3,3},
        {2,673,293,121,0,2,293,193,0,2},
        {2,673,262,97,2,3,303,169,2,2},
        {2,673,297,-1,0,2,297,-1,0,2},
        {2,673,269,-1,3,3,310,-1,3,2},
        {3,660,289,115,0,3,289,187,0,3},
        {3,660,280,73,1,1,321,139,1,1},
        {3,842,266,101,2,2,307,173,2,1},
        {3,842,274,87,3,2,315,159,3,2},
        {3,842,295,125,0,3,295,197,0,3},
        {3,842,261,-1,2,2,302,-1,2,2},
        {3,842,284,-1,4,3,325,-1,4,3},
        {4,1320,277,67,1,2,318,145,1,2},
        {4,1320,290,117,0,2,290,189,0,2},
        {4,1685,264,99,2,2,305,171,2,3},
        {4,1685,286,109,4,2,327,181,4,2},
        {4,1685,270,81,3,1,311,153,3,1},
        {4,1685,276,-1,1,3,317,-1,1,1},
        {4,1685,292,-1,0,2,292,-1,0,2},
        {5,2640,259,93,2,1,300,165,2,3},
        {5,2640,287,111,4,1,328,183,4,2},
        {5,3370,272,83,3,3,313,155,3,3},
        {5,3370,294,123,0,1,294,195,0,1},
        {5,3370,275,89,3,3,316,161,3,2},
        {5,3370,265,-1,2,1,306,-1,2,2},
        {5,3370,296,-1,0,3,296,-1,0,3}
    };

    // number of ints in the flag bitmask
    private static final int flagWordCount = (stageData.length >> 5) + 1;

    // one flag bit per stage entry (1 word = 32 entries)
    private static int flagBits[] = new int[flagWordCount];

    // cached label check per stage entry and text column
    //  0 = not checked, 1 = empty label, 2 = label present
    private static byte[][] labelValid;

    // sprites indexed by sprite id
    public Sprite sprites[];

    // stage entry chosen for each slot
    private int slots[];
    /**
     * Index of the current stage entry; -1 once seekNext runs past the last row, after which
     * seekNext does nothing, advanceBy puts all time into progress and getWaitTime returns 0.
     */
    private int cursor;
    /**
     * Time still to spend before the current entry is reached; seekNext sets it to the sum of the
     * delays it steps over, and advanceBy lowers it.
     */
    public int nextDelay;
    /**
     * Reset to 0 by seekNext; getWaitTime returns it instead of recomputing whenever it is
     * positive.
     */
    public int cachedWait;
    // number of entries reached but not yet reported
    private int pendingCount;
    private boolean visible;

    public LevelHost host;
    /**
     * Static, so the value computed by the first getHeight call is returned for every instance and
     * variant afterwards.
     */
    private static int cachedHeight;
    public String name;
    public int variant;
    public int placeIndex;
    private int phase;
    /**
     * Running total of time consumed by advanceBy, whether or not an entry was due.
     */
    private int progress;
    private int stepCount;
    private boolean inactive;
    /**
     * Sum of the times passed to advance; paint divides it by flapPeriod and moveInterval to time
     * the drift and frame of animated part 2.
     */
    private long elapsed;

    // animation / wave state
    private int flapPeriod;
    private int moveInterval;
    private int moveOffset;
    private int driftX;
    private int driftY;
    public int frame;
    private short offsetX;
    private short offsetY;
    /**
     * Maps an int key to how often incrementCount was called with it; readState replaces it
     * wholesale.
     */
    private Hashtable hitCounts;
    public int lastVisitDay;
    public int spawnY;

    public LevelData(String name, int variant, boolean inactive)
    {
        visible = true;
        this.name = name;
        this.variant = variant;
        slots = new int[5];
        this.inactive = inactive;
        // Each instance gets its own periods; because of the masks, moveOffset is 0 or 2 and
        // driftX and driftY are 0 or 1.
        flapPeriod = 1500 + Board.random() % 1500;
        moveInterval = 200 + Board.random() % 2000;
        moveOffset = Board.random() & 2;
        driftX = Board.random() & 1;
        driftY = Board.random() & 1;
        frame = 0;
        // Slot column: 4 for variant 0, 8 otherwise. Each slot starts at the first row of its
        // group; in both columns rows 0 to 4 have groups 0 to 4, so slots become {0,1,2,3,4}.
        int j = variant != 0 ? 8 : 4;
        for(int k = 0; k < slots.length; k++)
            slots[k] = -1;

        for(int l = 0; l < stageData.length; l++)
        {
            int group = stageData[l][j];
            if(slots[group] == -1)
                slots[group] = l;
        }

        // cursor is still 0 here, so seekNext starts its search at row 1; rows 1 to 5 carry no
        // delay and are passed over, putting the cursor on row 6 if its label is non-empty.
        seekNext();
        hitCounts = new Hashtable();
        Device.getString(484);
    }

    public LevelData()
    {
        // No name, variant 0 and inactive, so isActive returns false.
        this(null, 0, true);
    }

    public final void writeState(DataOutputStream dataoutputstream)
    {
        try
        {
            // Field order here must match readState exactly; hit counts follow as a count and then
            // key/value pairs. An IOException ends the write silently.
            dataoutputstream.writeInt(variant);
            dataoutputstream.writeInt(phase);
            dataoutputstream.writeInt(progress);
            dataoutputstream.writeInt(stepCount);
            dataoutputstream.writeBoolean(inactive);
            dataoutputstream.writeInt(cursor);
            dataoutputstream.writeInt(nextDelay);
            dataoutputstream.writeUTF(name);
            dataoutputstream.writeInt(frame);
            for(int i = 0; i < 5; i++)
                dataoutputstream.writeInt(slots[i]);

            // A null table is written as zero pairs, which readState turns into an empty table.
            if(hitCounts != null)
            {
                dataoutputstream.writeInt(hitCounts.size());
                for(Enumeration enumeration = hitCounts.keys(); enumeration.hasMoreElements();)
                {
                    Integer key = (Integer)enumeration.nextElement();
                    Integer count = (Integer)hitCounts.get(key);
                    dataoutputstream.writeInt(key.intValue());
                    dataoutputstream.writeInt(count.intValue());
                }

            } else
            {
                dataoutputstream.writeInt(0);
            }
        }
        catch(IOException _ex) { }
    }

    public final void readState(DataInputStream datainputstream)
    {
        try
        {
            // Reads in the writeState order; slots must already hold five elements, as the
            // constructors create. elapsed and the animation fields are not part of the record and
            // keep their current values.
            variant = datainputstream.readInt();
            phase = datainputstream.readInt();
            progress = datainputstream.readInt();
            stepCount = datainputstream.readInt();
            inactive = datainputstream.readBoolean();
            cursor = datainputstream.readInt();
            nextDelay = datainputstream.readInt();
            name = datainputstream.readUTF();
            frame = datainputstream.readInt();
            for(int i = 0; i < 5; i++)
                slots[i] = datainputstream.readInt();

            // j pairs follow; the new table uses j as its initial capacity.
            int j = datainputstream.readInt();
            hitCounts = new Hashtable(j);
            for(int k = 0; k < j; k++)
            {
                int key = datainputstream.readInt();
                int count = datainputstream.readInt();
                hitCounts.put(new Integer(key), new Integer(count));
            }

        }
        catch(IOException _ex) { }
    }

    public static void requestSprites(GameMenu gamemenu)
    {
        // Each animated frame and each entry sprite is requested together with the id after it,
        // because paint uses id + 1 for the flipped image.
        for(int i = 0; i < partSprites.length; i++)
        {
            for(int j = 0; j < partSprites[i].length; j++)
            {
                gamemenu.requestResource(partSprites[i][j][1]);
                gamemenu.requestResource(partSprites[i][j][1] + 1);
                gamemenu.requestResource(partSprites[i][j][0]);
                gamemenu.requestResource(partSprites[i][j][0] + 1);
            }

        }

        for(int k = 0; k < stageData.length; k++)
        {
            // 0 and -1 in a sprite column mean no sprite and the slot default, so neither is
            // requested here.
            if(stageData[k][3] != 0 && stageData[k][3] != -1)
            {
                gamemenu.requestResource(stageData[k][3]);
                gamemenu.requestResource(stageData[k][3] + 1);
            }
            if(stageData[k][7] != 0 && stageData[k][7] != -1)
            {
                gamemenu.requestResource(stageData[k][7]);
                gamemenu.requestResource(stageData[k][7] + 1);
            }
        }

    }

    public final void paint(Graphics g, int scrollX, int scrollY, boolean flipped, boolean selected, boolean hideLabel)
    {
        // Nothing is drawn until the sprite array has been set.
        if(!visible || sprites == null)
            return;
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        int animX = scrollX + offsetX;
        int animY = scrollY + offsetY;

        // column of the sprite id for this variant
        int sSlot = variant != 0 ? 7 : 3;
        // Parts are drawn in index order, so later parts land over earlier ones: part 0, slot 4,
        // slot 3, part 1, slot 2, part 2, slot 1, slot 0.
        for(int ai = 0; ai < 8; ai++)
        {
            int gfx = 0;

            // parts 0, 3 and 5 are animated; the others come from the slot entries
            switch(ai)
            {
            case 0:
                // frame selects one of the two ids in partSprites, so it must be 0 or 1.
                gfx = partSprites[0][variant][frame];
                break;

            case 2:
                gfx = stageData[slots[3]][sSlot];
                // -1 picks a fixed default sprite per variant for this slot.
                if(gfx == -1)
                    gfx = variant != 0 ? 149 : 77;
                break;

            case 3:
                gfx = partSprites[1][variant][frame];
                break;

            case 4:
                gfx = stageData[slots[2]][sSlot];
                if(gfx == -1)
                    gfx = variant != 0 ? 167 : 95;
                break;

            case 5:
                gfx = partSprites[2][variant][frame];
                break;

            case 6:
                gfx = stageData[slots[1]][sSlot];
                if(gfx == -1)
                    gfx = variant != 0 ? 141 : 67;
                break;

            case 7:
                gfx = stageData[slots[0]][sSlot];
                if(gfx == -1)
                    gfx = variant != 0 ? 187 : 113;
                break;

            default: // 1
                gfx = stageData[slots[4]][sSlot];
                if(gfx == -1)
                    gfx = variant != 0 ? 179 : 107;
                break;
            }

            // An id of 0, as in row 0, means the part is not drawn.
            if(gfx == 0 || gfx == -1)
                continue;
            // When slot 1's sprite is 75, 71, 67 or 73 and slot 0 holds a row other than 0, sprite
            // 69 is drawn instead.
            if(ai == 6 && (gfx == 75 || gfx == 71 || gfx == 67 || gfx == 73) && slots[0] != 0)
                gfx = 69;

            // the flipped sprite follows its unflipped id
            if(flipped)
                gfx++;
            Sprite sprite;
            if((sprite = sprites[gfx]) == null)
                continue;
            // Part 2 moves and changes frame with elapsed time. The drift is added to animX and
            // animY themselves, so slots 1 and 0 and the mark drawn after it shift by the same
            // amount.
            if(ai == 5)
            {
                // While elapsed / flapPeriod is even the drift applies, mirrored in x when
                // flipped; e.g. with a period of 2000, elapsed 4500 gives 2 and moves the part,
                // while 3500 gives 1 and does not.
                if((elapsed / flapPeriod & 1L) == 0L)
                    if(!flipped)
                    {
                        animY += driftY;
                        animX += driftX;
                    } else
                    {
                        animY += driftY;
                        animX -= driftX;
                    }
                // Every third interval the sprite shows frame moveOffset; on any other paint a new
                // interval and a new offset from 0 to 3 are drawn and frame 0 is shown.
                if(elapsed / moveInterval % 3L == 0L)
                {
                    sprite.setFrame(moveOffset);
                } else
                {
                    moveInterval = 1000 + Board.random() % 3000;
                    moveOffset = Board.random() & 3;
                    sprite.setFrame(0);
                }
            }
            // The sprite is painted only when its box, found by subtracting the anchor from the
            // position, overlaps the screen.
            if(animX - sprite.getAnchorX() >= screenW || animY - sprite.getAnchorY() >= screenH || animX - sprite.getAnchorX() <= -sprite.getWidth() || animY - sprite.getAnchorY() <= -sprite.getHeight());
            else
                sprite.paint(g, animX, animY);
        }

        if(!hideLabel)
        {
            // Mark 214 is used for a selected figure; 213 only for an active, unselected one.
            Sprite mark = null;
            if(selected)
            {
                mark = sprites[214];
            }
            else if(isActive())
            {
                mark = sprites[213];
            }
            if(mark != null)
            {
                // The mark sits 2 pixels above the top of sprite 55's box and at the middle of its
                // width, with the x offset mirrored when flipped.
                int letterY = animY - sprites[55].getAnchorY() - 2;
                int letterX;
                if(flipped)
                    letterX = animX + sprites[55].getAnchorX() - (sprites[55].getWidth() >> 1);
                else
                    letterX = animX - sprites[55].getAnchorX() + (sprites[55].getWidth() >> 1);
                if(letterX - mark.getAnchorX() >= screenW || letterY - mark.getAnchorY() >= screenH || letterX - mark.getAnchorX() <= -mark.getWidth() || letterY - mark.getAnchorY() <= -mark.getHeight())
                {
                }
                else
                {
                    mark.paint(g, letterX, letterY);
                }
            }
        }
    }

    public final void advance(int i)
    {

        // Only the animation clock moves here; stage progress is driven by advanceBy.
        elapsed += i;
    }

    private void seekNext()
    {
        // A finished cursor stays at -1, so nothing further happens once the table is exhausted.
        cachedWait = 0;
        if(cursor == -1)
            return;
        nextDelay = 0;
        // Steps past rows with no delay or an empty label, adding every stepped row's delay to
        // nextDelay; e.g. from row 12, row 13 adds 530 and ends the search if its label is
        // present.
        do
        {
            cursor++;
            if(cursor < stageData.length)
                nextDelay += stageData[cursor][1];
        } while(cursor < stageData.length && (stageData[cursor][1] == 0 || !hasLabel(cursor)));
        if(cursor < stageData.length)
        {
            return;
        } else
        {
            // Running off the end marks the table finished with nothing left to wait for.
            cursor = -1;
            nextDelay = 0;
            return;
        }
    }

    public final void clearPending()
    {
        resetPending();
    }

    public static boolean isFinished()
    {
        return false;
    }



    /**
     * Indices outside 0 to 4 are ignored; j is stored without checking it against the table.
     */
    public final void setSlot(int i, int j)
    {
        if(i >= 0 && i < 5)
            slots[i] = j;
    }

    /**
     * sprites must be loaded on the first call; later calls return the static cache.
     */
    public final int getHeight()
    {
        if(cachedHeight == 0)
        {
            int i = partSprites[2][variant][frame];
            cachedHeight = sprites[i].getAnchorY();
        }
        return cachedHeight;
    }

    public final int getSlot(int i)
    {
        return slots[i];
    }

    /**
     * Score column: 5 for variant 0, 9 otherwise, read from the row held in slot i.
     */
    public final int getScore(int i)
    {
        int j = variant != 0 ? 9 : 5;
        return stageData[slots[i]][j];
    }

    public final String getLabel(int i)
    {
        // Text column: 2 for variant 0, 6 otherwise; i is a row index, not a slot.
        int j = variant != 0 ? 6 : 2;
        return Device.getString(stageData[i][j]);
    }

    /**
     * i indexes textIds, so it must be 0 to 4.
     */
    public static String getText(int i)
    {
        return Device.getString(textIds[i]);
    }

    public final String[] getLabels()
    {
        // Walks down from the cursor, or the table end when finished, collecting the labels of the
        // pendingCount nearest labelled rows before it, newest first; unlabelled rows are skipped
        // without counting. E.g. cursor 9 with two pending gives rows 8 and 7 if both are
        // labelled.
        String labels[] = new String[pendingCount];
        int pending = pendingCount;
        int aidx = 0;
        int idx = cursor != -1 ? cursor : stageData.length;
        while(pending > 0)
        {
            if(!hasLabel(idx - 1) && idx > 0)
            {
                idx--;
                continue;
            }

            labels[aidx++] = getLabel(idx - 1);
            pending--;
            idx--;
        }
        return labels;
    }

    public final boolean hasPending()
    {
        if(pendingCount > 0)
            return true;
        else
            return false;
    }

    public final void resetPending()
    {
        pendingCount = 0;
    }

    public final void advanceBy(int i)
    {
        // Spends i units of time. A finished table, no delay left or a row above host.level puts
        // all of it into progress. A row at the host's level consumes its delay one for one; a row
        // below counts each unit twice. host must be set whenever the cursor is on a row with
        // delay left.
        while(i > 0)
            if(cursor == -1 || nextDelay <= 0 || stageData[cursor][0] > host.level)
            {
                progress += i;
                i = 0;
            } else
            if(stageData[cursor][0] == host.level)
            {
                // The delay is met: only the part of i it needed is spent, the row becomes pending
                // and the loop continues with the rest at the next row.
                if(i >= nextDelay)
                {
                    progress += nextDelay;
                    i -= nextDelay;
                    pendingCount++;
                    seekNext();
                } else
                {
                    nextDelay -= i;
                    progress += i;
                    i = 0;
                }
            } else
            if(stageData[cursor][0] < host.level)
                if(i << 1 >= nextDelay)
                {
                    progress += nextDelay >> 1;
                    i -= nextDelay >> 1;
                    pendingCount++;
                    seekNext();
                } else
                {
                    nextDelay -= i << 1;
                    progress += i;
                    i = 0;
                }

    }

    public final boolean isActive()
    {
        if(!inactive)
            return true;
        else
            return false;
    }

    public final void setActive(boolean flag)
    {
        inactive = !flag;
    }

    public final int getWaitTime()
    {
        // Sums the cursor row's delay, if labelled, and the delays of the unlabelled rows just
        // before it, stopping at the first labelled row behind; e.g. cursor 6 with row 5 labelled
        // gives 315.
        if(cursor != -1)
        {
            if(cachedWait > 0)
                return cachedWait;
            int time = 0;
            int back = 1;
            if(hasLabel(cursor))
                time += stageData[cursor][1];
            while(!hasLabel(cursor - back)) 
            {
                time += stageData[cursor - back][1];
                back++;
            }
            return time;
        } else
        {
            return 0;
        }
    }

    public final String getHostName()
    {
        if(host != null)
            return host.name;
        else
            return null;
    }

    /**
     * The cursor row is reported only once host.level has reached its level.
     */
    public final int getReadyIndex()
    {
        if(cursor == -1)
            return -1;
        if(stageData[cursor][0] > host.level)
            return -1;
        else
            return cursor;
    }

    public final int getGroup(int i)
    {
        int j = variant != 0 ? 8 : 4;
        return stageData[i][j];
    }

    /**
     * Points slot i at the j-th row, counting from 0, whose group column equals i; slot i is left
     * unchanged if there are fewer. E.g. variant 0 with i 2 and j 1 picks row 6, since rows 2 and
     * 6 are the first two of group 2.
     */
    public final void assignSlot(int i, int j)
    {
        int idx = 0;
        int column = variant != 0 ? 8 : 4;
        for(int row = 0; row < stageData.length; row++)
        {
            int group = stageData[row][column];
            if(group == i && idx == j)
            {
                slots[i] = row;
                return;
            }
            if(group == i)
                idx++;
        }

    }

    /**
     * Last row passed; when finished that is the final table row.
     */
    public final int getPrevIndex()
    {
        if(cursor == -1)
            return stageData.length - 1;
        else
            return cursor - 1;
    }

    private boolean hasLabel(int i)
    {
        // Out-of-range rows count as unlabelled, so callers can probe cursor - 1 and the like
        // without their own bounds check.
        if(i < 0 || i >= stageData.length)
            return false;
        // Results are cached per row and text column in a static table shared by all instances: 0
        // unchecked, 1 empty, 2 present; each label is fetched at most once per column.
        if(labelValid == null)
            labelValid = new byte[stageData.length][];
        if(labelValid[i] == null)
            labelValid[i] = new byte[stageData[i].length];
        int j = variant != 0 ? 6 : 2;
        if(labelValid[i][j] == 0)
        {
            labelValid[i][j] = 1;
            if(getLabel(i).length() > 0)
                labelValid[i][j] = 2;
        }
        if(labelValid[i][j] == 2)
            return true;
        else
            return false;
    }

    public final void incrementCount(int i)
    {
        // A missing key counts as 0, so the first call stores 1; hitCounts must be non-null.
        Integer count = (Integer)hitCounts.get(new Integer(i));
        int j = 0;
        if(count != null)
            j = count.intValue();
        j++;
        hitCounts.put(new Integer(i), new Integer(j));
    }

    public final int getCount(int i)
    {
        if(hitCounts == null)
            return 0;
        Integer count;
        if((count = (Integer)hitCounts.get(new Integer(i))) == null)
            return 0;
        else
            return count.intValue();
    }

    public static int getStageCount()
    {
        return stageData.length;
    }

    /**
     * Row i maps to bit i & 31 of word i >> 5; e.g. row 37 is bit 5 of word 1. With 41 rows, two
     * words exist.
     */
    public static boolean isFlagSet(int i)
    {
        if((flagBits[i >> 5] & 1 << (i & 31)) != 0)
            return true;
        else
            return false;
    }

    public static void setFlag(int i, boolean flag)
    {
        if(flag)
            flagBits[i >> 5] |= 1 << (i & 31);
        else
            flagBits[i >> 5] &= ~(1 << (i & 31));
    }

    /**
     * The bits are static, so this clears the flags seen by every instance.
     */
    public static void clearFlags()
    {
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

    }

    public final void markPending()
    {
        // Flags the labelled rows among the pendingCount rows just below the cursor or table end;
        // e.g. cursor 9 with two pending checks rows 7 and 8. Unlike getLabels, it does not reach
        // further down past unlabelled rows.
        int i = pendingCount;
        int j = cursor != -1 ? cursor : stageData.length;
        while(i > 0)
        {
            if(hasLabel(j - i))
                setFlag(j - i, true);
            i--;
        }
    }

}
