/*
 * Holds one figure's animation state and answers timing and geometry queries by reading static
 * lookup tables with that state. The state is the stage, the frame, a run flag, a start time and a
 * timed message. update() is the driver. It either follows an attached Transition, copying its
 * size into barWidth and barHeight, or steps the frame every 250 ms from the time recorded by
 * setRunning. In both modes it returns to stage 0 and parks the frame on 0 or 1 when the run ends.
 * Each getter picks a table by useAltTable and, where relevant, by variant, layout or orientation,
 * then reads [stage][frame], a [stage][frame + 1] minus [stage][frame] gap, or the difference of
 * the last entries of rows stage + 1 and stage.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Animated figure state: the current stage and frame, plus lookup tables of
 * frame offsets, displacements and sizes for the different sprite variants.
 */
public final class Figure {

    /**
     * Every String field starts as an empty string except message, which starts as null; the
     * one-argument constructor fills only label.
     */
    public String label = "";
    public String hint = "";

    public int counter;

    public String caption = "";
    public String description = "";

    public String detail = "";
    public String footer = "";

    public int selectedIndex;
    public boolean visible;
    public Image icon = null;

    /**
     * Selects the table family in every getter: true reads the alt tables, false the regular ones.
     * The default is true, so a new figure uses the alt tables until this is cleared.
     */
    public boolean useAltTable = true;
    public boolean enabled;

    /**
     * Default size 50 by 40. While a Transition is attached, update() overwrites barWidth and
     * barHeight from the first two entries of model.getSize() on every call.
     */
    public int barWidth = 50;
    public int barHeight = 40;

    /**
     * When non-null, update() takes the run state and size from this object instead of from the
     * clock. update() sets it back to null as soon as isFinished() reports true.
     */
    public Transition model = null;

    /**
     * Row index into every table. update() resets it to 0 when a run ends. Methods that read row
     * stage + 1 also need that row to exist in the table they select.
     */
    public int stage;
    /**
     * Column index into the per-frame tables. update() keeps it below
     * regularFrameTimes[stage].length - 2, so frame + 1 stays inside the offset part of a time
     * row.
     */
    public int frame;
    /**
     * Outside model mode this flag changes only through setRunning, which also restarts the clock
     * that update() measures against.
     */
    private boolean running = false;
    public boolean paused = false;
    /**
     * Picks the resting frame after a run ends: 1 when set, 0 otherwise.
     */
    public boolean reversed = false;
    /**
     * Written by setRunning; the clock path in update() computes elapsed time from it.
     */
    private long startTime;

    /**
     * hasMessage reports this for five seconds after setMessage; a null or empty value counts as
     * no message.
     */
    public String message = null;

    private long messageTime;

    /**
     * Chooses among three table sets, 0, 1 and 2, in getFrameTarget, getFrameDelta, getStageDelta,
     * getFrameSize and getSpeed. Any other value leaves those getters returning 0.
     */
    public int variant = 0;
    /**
     * Chooses the tables for getBarFrameDelta, getBarStageDelta, getBarFrameValue, getFrameWidth
     * and getFrameHeight. With useAltTable set, 1 and 2 read the same tables; values other than 0
     * to 2 give 0.
     */
    public int layout = 0;
    /**
     * Read only when useAltTable is set: 0 selects the spinAltCounts family, 1 and 2 the spinFrame
     * family, and other values give 0. Without useAltTable the regular spin tables are read
     * whatever this holds.
     */
    public int orientation = 0;

    public int direction = 0;

    /**
     * Each row is one stage: cumulative frame offsets from 0, then a trailing stage mark (0, 50,
     * 100 ... 515) that getStageDuration subtracts between rows. update() derives the frame count
     * from the row length, so a row of length n yields frames 0 to n - 3. The stage mark is
     * therefore reached only by the stage methods.
     */
    private static final int[][] regularFrameTimes =
        { { 0, 24, 46, 0 }, { 0, 23, 47, 72, 95, 118, 141, 164, 186, 50 }, { 0, 23, 46, 70, 93, 115, 140, 167, 190, 100 },
          { 0, 23, 46, 69, 93, 116, 140, 175, 207, 232, 255, 278, 301, 323, 150 }, { 0, 23, 46, 71, 99, 129, 162, 188, 211, 200 },
          { 0, 23, 46, 69, 92, 128, 176, 229, 253, 275, 299, 321, 274 }, { 0, 23, 46, 69, 93, 116, 139, 162, 184, 324 },
          { 0, 23, 47, 73, 99, 128, 157, 187, 217, 243, 268, 289, 394 }, { 0, 23, 46, 69, 92, 116, 139, 166, 194, 223, 250, 278, 301, 324, 347, 370, 393, 416, 465 },
          { 0, 23, 46, 69, 92, 115, 515 } };
    /**
     * Same layout as regularFrameTimes with slightly different offsets. The extra single-entry row
     * {565} serves only as the stage mark for row stage + 1, which lets getStageDuration handle
     * stage 9: 565 - 515 = 50.
     */
    private static final int[][] altFrameTimes =
        { { 0, 25, 47, 0 }, { 0, 25, 48, 73, 96, 119, 142, 165, 187, 50 }, { 0, 25, 48, 71, 94, 117, 141, 168, 191, 100 },
          { 0, 25, 48, 71, 94, 117, 142, 176, 208, 233, 256, 279, 302, 324, 150 }, { 0, 25, 48, 72, 101, 131, 164, 190, 212, 200 },
          { 0, 25, 48, 71, 94, 131, 178, 231, 254, 277, 300, 322, 274 }, { 0, 29, 56, 81, 107, 131, 154, 177, 199, 324 },
          { 0, 29, 53, 79, 105, 134, 163, 193, 223, 249, 273, 295, 394 }, { 0, 25, 48, 71, 94, 117, 140, 168, 196, 224, 252, 280, 303, 326, 349, 372, 395, 417, 465 },
          { 0, 25, 48, 71, 94, 116, 515 }, { 565 } };

    /**
     * Per-frame values read by getFrameStep. Each row has one entry for every frame index update()
     * can produce, for example 8 entries for stage 1, whose time row has length 10.
     */
    private static final int[][] regularFrameDeltas =
        { { 0, 0 }, { 0, 0, 0, 1, 1, 1, 1, 1 }, { 0, 0, 0, 1, 1, 0, 0, 1 }, { 0, 0, 0, 0, 1, -1, -11, -8, -1, 1, 1, 1, 1 },
          { 0, 0, -1, 0, -1, -4, 0, 0 }, { 0, 0, 0, 0, -9, -14, -16, 0, 1, 0, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0 },
          { 0, -1, -3, -3, -3, -3, -3, -3, -3, -1, 1 }, { 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 },
          { 0, 0, 0, 0, 0 } };

    /**
     * Alt counterpart of regularFrameDeltas, with the same row lengths, read when useAltTable is
     * set.
     */
    private static final int[][] altFrameDeltas =
        { { 0, 0 }, { 0, 2, 1, 2, 2, 2, 2, 2 }, { 0, 2, 2, 2, 2, 2, 1, 2 }, { 0, 2, 2, 2, 2, 0, -9, -7, 0, 2, 2, 2, 2 },
          { 0, 2, 1, 1, 1, -2, 2, 2 }, { 0, 2, 2, 2, -7, -11, -14, 2, 2, 2, 2 }, { -4, -2, 1, 1, 2, 2, 2, 2 },
          { -4, 1, -1, -1, -1, -1, -1, -1, -1, 1, 2 }, { 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 0, 2, 2, 2, 2 } };

    /**
     * Per-frame values read by getFrameAdvance, with the same row lengths as the delta tables.
     */
    private static final int[][] regularFrameSteps =
        { { 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { -24, -24, -24, -24, -24, -24, -24, -24 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { -20, -20, -20, -20, -20, -20, -20, -20 },
          { -21, -21, -21, -21, -21, -21, -21, -21, -21, -21, -21 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { 0, 0, 0, 0, 0 } };

    /**
     * Alt counterpart read by getFrameAdvance; it differs from regularFrameSteps only in rows 1
     * and 2, which hold 1 instead of 0.
     */
    private static final int[][] altFrameSteps =
        { { 0, 0 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1, 1, 1, 1 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { -24, -24, -24, -24, -24, -24, -24, -24 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { -20, -20, -20, -20, -20, -20, -20, -20 },
          { -21, -21, -21, -21, -21, -21, -21, -21, -21, -21, -21 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
          { 0, 0, 0, 0, 0 } };

    /**
     * Offset rows with trailing stage marks, read for variant 0 without useAltTable. Its 11 rows
     * let getStageDelta use stage up to 9.
     */
    private static final int[][] ringTimes =
        { { 0, 32, 54, 0 }, { 0, 24, 47, 70, 93, 116, 139, 162, 184, 27 }, { 0, 31, 62, 93, 124, 156, 187, 217, 248, 55 },
          { 0, 32, 63, 94, 125, 156, 187, 218, 249, 280, 311, 342, 373, 402, 77 }, { 0, 32, 63, 94, 125, 156, 187, 218, 248, 105 },
          { 0, 32, 63, 94, 125, 156, 187, 218, 249, 280, 311, 341, 129 }, { 0, 32, 63, 94, 125, 156, 187, 218, 248, 152 },
          { 0, 32, 63, 94, 125, 156, 187, 218, 249, 280, 311, 340, 175 }, { 0, 32, 53, 84, 115, 146, 177, 208, 239, 270, 301, 332, 363, 394, 425, 456, 477, 507, 198 },
          { 0, 32, 63, 94, 125, 155, 227 }, { 249 } };

    /**
     * Per-frame values returned by getFrameSize for variant 0 without useAltTable.
     */
    private static final int[][] ringDeltas =
        { { -1, 2 }, { 2, 3, 3, 3, 3, 3, 3, 3, 3 }, { -1, -1, -1, -1, -1, 0, 0, -1 }, { -1, 0, 0, 0, -1, -3, -7, -7, -3, -1, 0, 0, 0 },
          { -1, 0, 0, 0, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { -1, 0, 0, 0, 0, 0, 0, 0 },
          { -1, -2, -4, -4, -4, -4, -4, -4, -4, -2, 0 }, { -1, 2, -6, -6, -6, -6, 0, 0, 0, 0, 0, -6, -6, -6, -6, 2, 0 },
          { -1, 0, 0, 0, 0 } };

    /**
     * One value per stage, returned by getSpeed for variant 0 without useAltTable.
     */
    private static final int[] regularCounts = { -4, -4, -4, -4, -4, -4, -4, -4, -5, -4 };

    /**
     * Offset table for variant 1 without useAltTable; it has 11 rows like ringTimes.
     */
    private static final int[][] ringAltTimes =
        { { 0, 23, 45, 0 }, { 0, 24, 47, 70, 93, 116, 139, 162, 184, 30 }, { 0, 23, 45, 67, 89, 111, 133, 155, 175, 59 },
          { 0, 23, 45, 67, 89, 111, 133, 155, 177, 199, 221, 243, 265, 286, 87 }, { 0, 23, 45, 67, 89, 111, 133, 155, 175, 119 },
          { 0, 23, 45, 67, 89, 111, 133, 155, 177, 199, 220, 242, 148 }, { 0, 23, 45, 67, 89, 111, 133, 155, 175, 177 },
          { 0, 23, 45, 67, 89, 111, 133, 155, 177, 199, 220, 242, 205 }, { 0, 23, 46, 68, 90, 112, 134, 156, 178, 200, 222, 244, 266, 288, 310, 333, 356, 376, 233 },
          { 0, 23, 45, 67, 89, 110, 266 }, { 293 } };

    /**
     * Per-frame values for getFrameSize, variant 1 without useAltTable.
     */
    private static final int[][] ringAltDeltas =
        { { 1, 1 }, { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 1, 0, -5, -5, 0, 1, 2, 2, 2 },
          { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1 }, { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 0, -2, -2, -2, -2, -2, -2, -2, 0, 1 },
          { 1, 1, 1, 1, 1, 1, 7, 7, 7, 7, 7, 1, 1, 1, 1, 1, 2 }, { 1, 2, 2, 2, 2 } };

    /**
     * One value per stage for getSpeed, variant 1 without useAltTable; every entry is 0.
     */
    private static final int[] regularZeros =
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Offset table for variant 2 without useAltTable, 11 rows.
     */
    private static final int[][] pulseTimes =
        { { 0, 30, 60, 0 }, { 0, 32, 63, 94, 125, 156, 187, 218, 248, 29 }, { 0, 30, 59, 88, 117, 146, 175, 204, 233, 261, 57 },
          { 0, 30, 59, 88, 117, 146, 175, 204, 233, 262, 291, 320, 349, 377, 84 }, { 0, 30, 59, 88, 117, 146, 175, 204, 232, 115 },
          { 0, 30, 59, 88, 117, 146, 175, 204, 233, 262, 291, 319, 143 }, { 0, 30, 59, 88, 117, 146, 175, 204, 232, 171 },
          { 0, 30, 59, 88, 117, 146, 175, 204, 233, 262, 291, 319, 198 }, { 0, 30, 65, 94, 123, 152, 181, 210, 239, 268, 297, 326, 355, 384, 413, 442, 477, 505, 225 },
          { 0, 30, 59, 88, 117, 145, 257 }, { 283 } };

    /**
     * Per-frame values for getFrameSize, variant 2 without useAltTable.
     */
    private static final int[][] pulseDeltas =
        { { -2, -3 }, { -4, -3, -3, -3, -3, -3, -3, -3 }, { -2, -1, -1, -1, -1, -1, -1, -1 }, { -2, -1, -1, -1, -4, -5, -9, -9, -4, -3, -1, -1, -1 },
          { -2, -1, -1, -1, -1, -1, -1, -1 }, { -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, { -2, -1, -1, -1, -1, -1, -1, -1 },
          { -2, -3, -5, -5, -5, -5, -5, -5, -5, -3, -1 }, { -2, -5, -3, -3, -3, -3, 3, 3, 3, 3, 3, -3, -3, -3, -3, -5, -1 },
          { -2, -1, -1, -1, -1 } };

    /**
     * One value per stage for getSpeed, variant 2 without useAltTable.
     */
    private static final int[] pulseOffsets = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    /**
     * Offset table for variant 0 with useAltTable, 11 rows.
     */
    private static final int[][] arcTimes =
        { { 0, 22, 43, 0 }, { 0, 23, 45, 67, 89, 111, 133, 155, 176, 29 }, { 0, 22, 43, 64, 85, 106, 127, 148, 168, 57 },
          { 0, 22, 43, 64, 85, 106, 127, 148, 169, 190, 211, 232, 253, 273, 83 }, { 0, 22, 43, 64, 85, 106, 127, 148, 168, 113 },
          { 0, 22, 43, 64, 85, 106, 127, 148, 169, 190, 211, 231, 140 }, { 0, 22, 43, 64, 85, 106, 127, 148, 168, 167 },
          { 0, 22, 43, 64, 85, 106, 127, 148, 169, 190, 211, 231, 195 }, { 0, 22, 43, 64, 85, 106, 127, 148, 169, 190, 211, 232, 253, 274, 295, 316, 337, 357, 221 },
          { 0, 22, 43, 64, 85, 104, 252 }, { 277 } };

    /**
     * Per-frame values for getFrameSize, variant 0 with useAltTable.
     */
    private static final int[][] arcDeltas =
        { { 3, 1 }, { 1, 2, 2, 2, 2, 2, 2, 2, 2 }, { 3, 4, 4, 4, 4, 4, 4, 4 }, { 3, 4, 4, 4, 3, 2, -3, -3, 2, 3, 4, 4, 4 },
          { 3, 4, 4, 4, 4, 4, 4, 4 }, { 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 3, 5, 6, 7, 6, 5, 4, 3 }, { 3, 2, 0, 0, 0, 0, 0, 0, 0, 2, 4 },
          { 3, 3, 2, 2, 2, 2, 8, 8, 8, 8, 8, 2, 2, 2, 2, 3, 4 }, { 3, 4, 4, 4, 4 } };

    /**
     * One value per stage for getSpeed, variant 0 with useAltTable.
     */
    private static final int[] arcSpeeds = { -6, -5, -5, -6, -6, -6, -6, -6, -6, -6 };

    /**
     * Offset table for variant 1 with useAltTable, 11 rows.
     */
    private static final int[][] arcAltTimes =
        { { 0, 25, 49, 0 }, { 0, 26, 51, 76, 101, 126, 151, 176, 200, 26 }, { 0, 25, 49, 73, 97, 121, 145, 169, 192, 51 },
          { 0, 25, 49, 73, 97, 121, 145, 169, 193, 217, 241, 265, 289, 312, 75 }, { 0, 25, 49, 73, 97, 121, 145, 169, 192, 103 },
          { 0, 25, 49, 73, 97, 120, 142, 166, 190, 214, 238, 261, 128 }, { 0, 25, 49, 73, 97, 121, 145, 169, 192, 153 },
          { 0, 25, 49, 73, 97, 121, 145, 169, 193, 217, 241, 264, 177 }, { 0, 25, 48, 72, 96, 120, 144, 168, 192, 216, 240, 264, 288, 312, 336, 360, 383, 406, 201 },
          { 0, 25, 49, 73, 97, 120, 229 }, { 252 } };

    /**
     * Per-frame values for getFrameSize, variant 1 with useAltTable.
     */
    private static final int[][] arcAltDeltas =
        { { 0, -1 }, { 0, 1, 1, 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 0, -1, -6, -6, 0, 0, 1, 1, 1 },
          { 0, 1, 1, 1, 1, 1, 1, 1 }, { 0, 1, 1, 1, 2, 3, 1, 1, 1, 1, 1 }, { 0, 2, 3, 4, 3, 2, 1, 0 }, { 0, -1, -3, -3, -3, -3, -3, -3, -3, -1, 1 },
          { 0, 2, 2, 2, 2, 2, 7, 7, 7, 7, 7, 2, 2, 2, 2, 2, 1 }, { 0, 1, 1, 1, 1 } };

    /**
     * One value per stage for getSpeed, variant 1 with useAltTable.
     */
    private static final int[] arcAltSpeeds = { -2, -1, -1, -2, -2, -2, -2, -2, -2, -2 };

    /**
     * Offset table for variant 2 with useAltTable. It has 10 rows, so getStageDelta for this
     * variant needs stage at most 8.
     */
    private static final int[][] barTimes =
        { { 0, 26, 52, 0 }, { 0, 28, 55, 82, 109, 136, 163, 190, 216, 27 }, { 0, 26, 51, 76, 101, 126, 151, 176, 200, 53 },
          { 0, 26, 51, 76, 101, 126, 151, 176, 201, 226, 251, 276, 301, 325, 75 }, { 0, 26, 51, 76, 101, 126, 151, 176, 200, 101 },
          { 0, 26, 51, 76, 101, 126, 151, 176, 201, 226, 251, 275, 124 }, { 0, 26, 51, 76, 101, 126, 151, 176, 200, 147 },
          { 0, 26, 51, 76, 101, 126, 151, 176, 201, 226, 251, 275, 169 }, { 0, 25, 52, 77, 102, 127, 152, 177, 202, 227, 252, 277, 302, 327, 352, 377, 404, 429, 191 },
          { 0, 26, 51, 76, 101, 125, 218 } };

    /**
     * Per-frame values for getFrameSize, variant 2 with useAltTable.
     */
    private static final int[][] barDeltas =
        { { 1, -1 }, { -1, 0, 0, 0, 0, 0, 0, 0 }, { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 0, 0, -5, -5, 0, 1, 2, 2, 2 },
          { 1, 2, 2, 2, 2, 2, 2, 2 }, { 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 }, { 1, 3, 4, 5, 4, 3, 2, 1 }, { 1, 0, -2, -2, -2, -2, -2, -2, -2, 0, 2 },
          { 1, -1, 0, 0, 0, 0, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 2 }, { 1, 2, 2, 2, 2 } };

    /**
     * One value per stage for getSpeed, variant 2 with useAltTable.
     */
    private static final int[]
        barAltSpeeds = { -4, -3, -3, -4, -4, -4, -4, -4, -4, -4 };

    /**
     * Offset table for layout 0 without useAltTable, read by the three getBar methods; 11 rows.
     */
    private static final int[][] barAltTimes =
        { { 0, 16, 31, 0 }, { 0, 16, 28, 42, 54, 69, 90, 112, 132, 21 }, { 0, 17, 38, 61, 82, 97, 111, 127, 139, 43 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 128, 144, 160, 176, 192, 207, 66 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 88 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 109 }, { 0, 19, 37, 55, 73, 91, 109, 127, 144, 130 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 151 }, { 0, 17, 34, 50, 63, 78, 93, 108, 123, 138, 153, 168, 183, 198, 211, 227, 244, 258, 173 },
          { 0, 17, 33, 49, 65, 80, 194 }, { 214 } };

    /**
     * Per-frame values for getFrameWidth, layout 0 without useAltTable.
     */
    private static final int[][] barAltSteps =
        { { 3, 3 }, { 4, 7, 6, 7, 5, 0, 1, 1 }, { 3, 1, 0, 1, 4, 5, 4, 6 }, { 3, 4, 4, 4, 4, 4, 4, 5, 4, 4, 4, 4, 4 },
          { 3, 4, 4, 4, 4, 4, 4, 4 }, { 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 }, { 3, 4, 4, 4, 4, 4, 4, 4 }, { 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 },
          { 3, 4, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 4, 4 }, { 3, 4, 4, 4, 4 } };

    /**
     * One value per stage for getFrameHeight, layout 0 without useAltTable.
     */
    private static final int[] dotTimes = { 29, 29, 29, 28, 29, 29, 29, 28, 29, 29 };

    /**
     * Offset table for layout 1 without useAltTable; 11 rows.
     */
    private static final int[][] dotSteps =
        { { 0, 16, 29, 0 }, { 0, 16, 28, 42, 54, 69, 90, 112, 131, 21 }, { 0, 16, 36, 58, 78, 93, 106, 121, 132, 43 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 166, 181, 195, 65 }, { 0, 16, 31, 46, 61, 76, 91, 106, 120, 88 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 165, 109 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 130 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 165, 151 }, { 0, 16, 33, 48, 60, 75, 90, 105, 120, 135, 150, 165, 180, 194, 207, 222, 239, 253, 173 },
          { 0, 16, 31, 46, 61, 75, 194 }, { 214 } };

    /**
     * Per-frame values for getFrameWidth, layout 1 without useAltTable.
     */
    private static final int[][] dotAltTimes =
        { { 4, 4 }, { 4, 7, 6, 7, 5, 1, 1, 1 }, { 4, 2, 1, 2, 5, 6, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 4, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 5 }, { 4, 5, 5, 5, 5 } };

    /**
     * One value per stage for getFrameHeight, layout 1 without useAltTable.
     */
    private static final int[] dotAltSteps = { 29, 29, 29, 28, 29, 29, 29, 28, 29, 29 };

    /**
     * Offset table for layout 2 without useAltTable; 10 rows, so getBarStageDelta needs stage at
     * most 8 here.
     */
    private static final int[][] waveTimes =
        { { 0, 16, 30, 0 }, { 0, 16, 28, 42, 54, 69, 90, 112, 132, 22 }, { 0, 16, 36, 58, 78, 93, 106, 121, 133, 44 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 166, 181, 195, 66 }, { 0, 16, 31, 46, 61, 76, 91, 106, 120, 88 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 165, 109 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 130 },
          { 0, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 165, 151 }, { 0, 16, 33, 48, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 207, 222, 239, 253, 173 },
          { 0, 16, 31, 46, 61, 75, 194 } };

    /**
     * Per-frame values for getFrameWidth, layout 2 without useAltTable.
     */
    private static final int[][] waveSteps =
        { { 4, 4 }, { 4, 7, 6, 7, 5, 1, 1, 1 }, { 4, 2, 1, 2, 5, 6, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 4, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 5, 4, 5 }, { 4, 5, 5, 5, 5 } };

    /**
     * One value per stage for getFrameHeight, layout 2 without useAltTable.
     */
    private static final int[] waveSizes = { 29, 29, 29, 28, 29, 29, 29, 28, 29, 29 };

    /**
     * Offset table for layout 0 with useAltTable; 10 rows.
     */
    private static final int[][] dotAltSteps2 =
        { { 0, 17, 31, 0 }, { 0, 16, 28, 42, 54, 69, 90, 112, 132, 22 }, { 0, 17, 38, 61, 82, 97, 111, 127, 139, 44 },
          { 0, 17, 33, 49, 65, 81, 97, 112, 127, 142, 158, 174, 189, 203, 66 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 87 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 108 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 129 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 150 }, { 0, 17, 34, 50, 63, 78, 93, 108, 123, 138, 153, 168, 183, 198, 210, 227, 244, 259, 172 },
          { 0, 17, 33, 49, 65, 80, 193 } };

    /**
     * Per-frame values for getFrameWidth, layout 0 with useAltTable.
     */
    private static final int[][] spinTimes =
        { { 4, 4 }, { 5, 8, 7, 8, 6, 2, 2, 2 }, { 4, 2, 1, 2, 5, 6, 5, 7 }, { 4, 5, 5, 5, 5, 5, 6, 6, 6, 5, 5, 6, 6 },
          { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 5, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 5, 5, 5 }, { 4, 5, 5, 5, 5 } };

    /**
     * One value per stage for getFrameHeight, layout 0 with useAltTable.
     */
    private static final int[]
        waveAltSizes = { 29, 30, 30, 29, 29, 29, 29, 28, 29, 29 };

    /**
     * Offset table shared by layouts 1 and 2 with useAltTable; 10 rows.
     */
    private static final int[][] spinSteps =
        { { 0, 17, 31, 0 }, { 0, 16, 28, 42, 54, 69, 90, 112, 132, 22 }, { 0, 17, 38, 61, 82, 98, 111, 127, 139, 44 },
          { 0, 17, 33, 49, 65, 81, 97, 112, 127, 142, 158, 174, 189, 203, 66 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 87 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 108 }, { 0, 17, 33, 49, 65, 81, 97, 113, 128, 129 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 150 }, { 0, 17, 34, 50, 63, 78, 93, 108, 123, 138, 153, 168, 183, 198, 211, 227, 244, 259, 172 },
          { 0, 17, 33, 49, 65, 80, 193 } };

    /**
     * Per-frame values for getFrameWidth, layouts 1 and 2 with useAltTable.
     */
    private static final int[][] spinAltTimes =
        { { 4, 4 }, { 5, 8, 7, 8, 6, 2, 2, 2 }, { 4, 2, 1, 2, 5, 7, 5, 7 }, { 4, 5, 5, 5, 5, 5, 6, 6, 6, 5, 5, 6, 6 },
          { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 5, 6, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7, 5, 4, 5 }, { 4, 5, 5, 5, 5 } };

    /**
     * One value per stage for getFrameHeight, layouts 1 and 2 with useAltTable.
     */
    private static final int[] spinAltSizes =
        { 29, 30, 30, 29, 29, 29, 29, 28, 29, 29 };

    /**
     * Offset table read by getFrameLength, getStageLength and getFrameStart without useAltTable,
     * whatever orientation holds; 11 rows.
     */
    private static final int[][] spinAltSteps =
        { { 0, 17, 30, 0 }, { 0, 15, 31, 47, 63, 77, 91, 105, 118, 13 }, { 0, 17, 32, 46, 61, 77, 94, 111, 127, 23 },
          { 0, 17, 34, 51, 68, 85, 101, 115, 129, 145, 161, 177, 193, 208, 36 }, { 0, 17, 34, 51, 68, 85, 102, 119, 134, 48 },
          { 0, 17, 33, 49, 65, 81, 97, 113, 129, 145, 161, 176, 62 }, { 0, 17, 33, 46, 61, 74, 90, 106, 120, 75 },
          { 0, 17, 32, 48, 64, 80, 96, 112, 128, 144, 160, 175, 87 }, { 0, 17, 34, 50, 61, 75, 90, 105, 121, 136, 152, 167, 182, 196, 207, 223, 240, 255, 100 },
          { 0, 17, 33, 49, 65, 80, 114 }, { 125 } };

    /**
     * Per-frame values for getFrameCount without useAltTable.
     */
    private static final int[][] spinSizes =
        { { 4, 4 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 },
          { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 }, { 4, 5, 5, 5, 5, 5, 5, 5 }, { 4, 4, 3, 3, 3, 3, 3, 3, 3, 4, 5 },
          { 4, 4, 4, 7, 6, 5, 7, 6, 7, 6, 7, 5, 6, 7, 4, 4, 5 }, { 4, 5, 5, 5, 5 } };

    /**
     * One value per stage for getStageCount without useAltTable.
     */
    private static final int[] spinCounts = { 19, 20, 19, 18, 18, 19, 19, 18, 19, 19 };

    /**
     * Offset table for orientation 0 with useAltTable; 11 rows.
     */
    private static final int[][] spinAltCounts =
        { { 0, 15, 27, 0 }, { 0, 14, 28, 43, 57, 70, 81, 92, 102, 12 }, { 0, 15, 27, 38, 50, 64, 80, 97, 112, 23 },
          { 0, 15, 30, 45, 60, 74, 88, 101, 114, 128, 142, 156, 170, 183, 35 }, { 0, 15, 30, 45, 60, 75, 90, 105, 118, 47 },
          { 0, 15, 29, 43, 57, 71, 85, 99, 113, 127, 141, 154, 59 }, { 0, 12, 23, 34, 45, 57, 69, 81, 92, 70 },
          { 0, 15, 28, 42, 56, 70, 84, 98, 112, 126, 139, 152, 82 }, { 0, 15, 32, 46, 55, 68, 81, 96, 112, 127, 143, 158, 171, 184, 193, 207, 224, 237, 95 },
          { 0, 15, 29, 43, 57, 70, 106 }, { 116 } };

    /**
     * Per-frame values for getFrameCount, orientation 0 with useAltTable.
     */
    private static final int[][] spinAltSizes2 =
        { { 7, 5 }, { 6, 8, 7, 8, 7, 8, 8, 8 }, { 7, 9, 9, 9, 8, 7, 6, 6 },
          { 7, 8, 8, 8, 9, 9, 7, 7, 8, 8, 8, 8, 8 }, { 7, 8, 8, 8, 8, 8, 8, 8 }, { 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 },
          { 8, 9, 10, 10, 9, 9, 8, 8 }, { 7, 7, 6, 6, 6, 6, 6, 6, 6, 7, 8 },
          { 7, 5, 5, 8, 7, 6, 7, 7, 8, 7, 8, 6, 7, 8, 5, 5, 8 }, { 7, 8, 8, 8, 8 } };

    /**
     * One value per stage for getStageCount, orientation 0 with useAltTable.
     */
    private static final int[] spinAltCounts2 =
        { 20, 21, 20, 19, 19, 20, 19, 18, 20, 20 };

    /**
     * Offset table shared by orientations 1 and 2 with useAltTable; 11 rows.
     */
    private static final int[][] spinFrameSteps =
        { { 0, 10, 17, 0 }, { 0, 9, 17, 28, 36, 44, 55, 66, 76, 12 }, { 0, 10, 17, 28, 35, 44, 55, 66, 76, 22 },
          { 0, 10, 19, 28, 37, 46, 54, 64, 74, 82, 90, 99, 108, 116, 33 }, { 0, 10, 19, 30, 39, 50, 59, 70, 78, 44 },
          { 0, 10, 19, 28, 37, 46, 55, 64, 73, 82, 91, 99, 55 }, { 0, 12, 23, 34, 45, 56, 67, 78, 88, 66 },
          { 0, 10, 20, 31, 42, 53, 64, 75, 86, 97, 107, 115, 77 }, { 0, 10, 19, 28, 37, 45, 52, 61, 71, 80, 90, 99, 106, 114, 123, 132, 141, 149, 90 },
          { 0, 10, 19, 28, 37, 45, 101 }, { 111 } };

    /**
     * Per-frame values for getFrameCount, orientations 1 and 2 with useAltTable.
     */
    private static final int[][] spinFrameSizes =
        { { 8, 9 }, { 10, 11, 8, 11, 11, 8, 8, 8 }, { 8, 9, 9, 9, 9, 9, 9, 9 },
          { 8, 9, 9, 9, 9, 9, 6, 6, 9, 9, 9, 9, 9 }, { 8, 9, 9, 9, 9, 9, 9, 9 },
          { 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 }, { 8, 9, 10, 10, 9, 9, 8, 8 }, { 8, 7, 6, 6, 6, 6, 6, 6, 6, 7, 9 },
          { 8, 9, 9, 8, 8, 8, 8, 7, 8, 7, 8, 7, 8, 8, 9, 9, 9 }, { 8, 9, 9, 9, 9 } };

    /**
     * One value per stage for getStageCount, orientations 1 and 2 with useAltTable.
     */
    private static final int[]
        spinFrameCounts = { 20, 22, 21, 20, 20, 20, 20, 18, 20, 20 };

    public Figure() {}

    public Figure(String p_label) {
        label = p_label;
    }

    /**
     * Attaches the transition and starts it at once, so the next update() reads its finished state
     * and size. A null argument throws a NullPointerException at model.start().
     */
    public final void setModel(Transition p_model) {
        model = p_model;
        model.start();
    }

    /**
     * Advances the frame from the attached model or from the elapsed time
     * (250 ms per frame); returns whether the animation is still running.
     */
    public final boolean update() {
        // Model mode: the run lasts while the transition reports unfinished. The frame comes from
        // the wall clock rather than from startTime, so it cycles through every frame index
        // without ending the run by itself.
        if (model != null) {
            running = !model.isFinished();
            // For stage 1, whose time row has length 10, the index is (now / 250) mod 8, so it
            // steps through 0..7 every 250 ms.
            frame = (int) (System.currentTimeMillis() / 250L % (regularFrameTimes[stage].length - 2));
            // getSize() must return at least two entries; they replace barWidth and barHeight on
            // every call, not only at the start.
            int[] size = model.getSize();
            barWidth = size[0];
            barHeight = size[1];
            // On finish the transition is detached and the figure returns to stage 0 at its
            // resting frame. running is now false, so later calls return false until setModel or
            // setRunning(true) is called again.
            if (!running) {
                stage = 0;
                model = null;
                if (reversed) {
                    frame = 1;
                } else {
                    frame = 0;
                }
            }
        } else if (running) {
            // Clock mode: the frame advances every 250 ms since setRunning. For stage 1 (row
            // length 10), 1600 ms gives index 6, which is shown; at 1750 ms the index becomes 7,
            // reaches length - 3 and ends the run. Frames 0..6 therefore play once. For stage 0
            // (length 4) the run ends at 250 ms after showing only frame 0.
            int frame = (int) ((System.currentTimeMillis() - startTime) / 250L) %
                (regularFrameTimes[stage].length - 2);
            if (frame >= regularFrameTimes[stage].length - 3) {
                // Ending the run clears running, returns to stage 0 and parks the frame on 1 when
                // reversed, else on 0.
                setRunning(false);
                stage = 0;
                if (reversed) {
                    this.frame = 1;
                } else {
                    this.frame = 0;
                }
                stage = 0;
                setRunning(false);
            } else {
                this.frame = frame;
            }
        }

        // False both after a run ends and when no model is attached and setRunning(true) was never
        // called.
        return running;
    }

    /**
     * Also resets startTime, so calling setRunning(true) during a run restarts the clock path at
     * frame 0 on the next update().
     */
    public final void setRunning(boolean p_running) {
        running = p_running;
        startTime = System.currentTimeMillis();
    }

    /**
     * Offset of the current frame within its stage. With useAltTable, stage 1, frame 2, this reads
     * altFrameTimes[1][2] = 48.
     */
    public final int getFrameTime() {
        if (useAltTable) {
            return altFrameTimes[stage][frame];
        }
        return regularFrameTimes[stage][frame];
    }

    /**
     * Gap to the next frame's offset in the same row. With useAltTable, stage 1, frame 2, this
     * gives 73 - 48 = 25; with the regular table it gives 72 - 47 = 25. frame + 1 stays in the row
     * as long as frame comes from update().
     */
    public final int getFrameDuration() {
        if (useAltTable) {
            return altFrameTimes[stage][frame + 1] - altFrameTimes[stage][frame];
        }
        return regularFrameTimes[stage][frame + 1] - regularFrameTimes[stage][frame];
    }

    /**
     * Difference of the trailing stage marks of rows stage + 1 and stage. For the regular table,
     * stage 1 gives 100 - 50 = 50 and stage 0 gives 50 - 0 = 50. Row stage + 1 must exist: the alt
     * table has 11 rows and the regular one 10, so stage can reach 9 or 8 respectively.
     */
    public final int getStageDuration() {
        if (useAltTable) {
            return altFrameTimes[stage + 1][altFrameTimes[stage + 1].length - 1] - altFrameTimes[stage][altFrameTimes[stage].length - 1];
        }
        return regularFrameTimes[stage + 1][regularFrameTimes[stage + 1].length - 1] - regularFrameTimes[stage][regularFrameTimes[stage].length - 1];
    }

    /**
     * Current frame's offset in the variant's time table; an unlisted variant leaves the result at
     * 0. With useAltTable, variant 2, stage 1, frame 1, this reads barTimes[1][1] = 28.
     */
    public final int getFrameTarget() {
        int result = 0;
        if (useAltTable) {
            switch (variant) {
                case 0:
                    result = arcTimes[stage][frame];
                    break;
                case 1:
                    result = arcAltTimes[stage][frame];
                    break;
                case 2:
                    result = barTimes[stage][frame];
                    break;
                default:
                    break;
            }
        } else {
            switch (variant) {
                case 0:
                    result = ringTimes[stage][frame];
                    break;
                case 1:
                    result = ringAltTimes[stage][frame];
                    break;
                case 2:
                    result = pulseTimes[stage][frame];
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Returns 0 regardless of stage, frame or table selection.
     */
    public final int getBaseline() {
        int result = 0;

        return result;
    }

    /**
     * Per-variant counterpart of getFrameDuration. Without useAltTable, variant 1, stage 1, frame
     * 0, it gives ringAltTimes[1][1] - ringAltTimes[1][0] = 24 - 0 = 24.
     */
    public final int getFrameDelta() {
        int result = 0;
        if (useAltTable) {
            switch (variant) {
                case 0:
                    result = arcTimes[stage][frame + 1] -
                        arcTimes[stage][frame];
                    break;
                case 1:
                    result = arcAltTimes[stage][frame + 1] -
                        arcAltTimes[stage][frame];
                    break;
                case 2:
                    result = barTimes[stage][frame + 1] -
                        barTimes[stage][frame];
                    break;
                default:
                    break;
            }
            return result;
        }
        switch (variant) {
            case 0:
                result = ringTimes[stage][frame + 1] -
                    ringTimes[stage][frame];
                break;
            case 1:
                result = ringAltTimes[stage][frame + 1] -
                    ringAltTimes[stage][frame];
                break;
            case 2:
                result = pulseTimes[stage][frame + 1] -
                    pulseTimes[stage][frame];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Trailing-mark difference for the variant's table. With useAltTable, variant 0, stage 1, the
     * rows arcTimes[2] and arcTimes[1] end in 57 and 29, giving 28.
     */
    public final int getStageDelta() {
        int result = 0;
        if (useAltTable) {
            switch (variant) {
                case 0:
                    result = arcTimes[stage + 1][arcTimes[stage + 1].length -
                        1] - arcTimes[stage][arcTimes[stage].length - 1];
                    break;
                case 1:
                    result = arcAltTimes[stage + 1][arcAltTimes[stage +
                        1].length -
                        1] - arcAltTimes[stage][arcAltTimes[stage].length -
                        1];
                    break;
                case 2:
                    result = barTimes[stage + 1][barTimes[stage + 1].length -
                        1] - barTimes[stage][barTimes[stage].length - 1];
                    break;
                default:
                    break;
            }
        } else {
            switch (variant) {
                case 0:
                    result = ringTimes[stage + 1][ringTimes[stage + 1].length -
                        1] - ringTimes[stage][ringTimes[stage].length - 1];
                    break;
                case 1:
                    result = ringAltTimes[stage + 1][ringAltTimes[stage +
                        1].length -
                        1] - ringAltTimes[stage][ringAltTimes[stage].length -
                        1];
                    break;
                case 2:
                    result = pulseTimes[stage + 1][pulseTimes[stage + 1].length -
                        1] - pulseTimes[stage][pulseTimes[stage].length - 1];
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Per-frame value from the delta tables. For stage 3, frame 6, it is -9 with useAltTable and
     * -11 without.
     */
    public final int getFrameStep() {
        if (useAltTable) {
            return altFrameDeltas[stage][frame];
        }
        return regularFrameDeltas[stage][frame];
    }

    /**
     * Per-frame value from the step tables. Stage 4 gives -24 for every frame in both families;
     * stages 1 and 2 give 1 with useAltTable and 0 without.
     */
    public final int getFrameAdvance() {
        if (useAltTable) {
            return altFrameSteps[stage][frame];
        }
        return regularFrameSteps[stage][frame];
    }

    /**
     * Per-frame value for the variant; unlisted variants give 0. With useAltTable, variant 0,
     * stage 6, frame 3, it reads arcDeltas[6][3] = 7.
     */
    public final int getFrameSize() {
        int result = 0;
        if (useAltTable) {
            switch (variant) {
                case 0:
                    result = arcDeltas[stage][frame];
                    break;
                case 1:
                    result = arcAltDeltas[stage][frame];
                    break;
                case 2:
                    result = barDeltas[stage][frame];
                    break;
                default:
                    break;
            }
            return result;
        }
        switch (variant) {
            case 0:
                result = ringDeltas[stage][frame];
                break;
            case 1:
                result = ringAltDeltas[stage][frame];
                break;
            case 2:
                result = pulseDeltas[stage][frame];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * One value per stage, independent of frame. With useAltTable, variant 1, stage 0, it returns
     * arcAltSpeeds[0] = -2; without useAltTable, variant 1 returns 0 for every stage.
     */
    public final int getSpeed() {
        int result = 0;
        if (useAltTable) {
            switch (variant) {
                case 0:
                    result = arcSpeeds[stage];
                    break;
                case 1:
                    result = arcAltSpeeds[stage];
                    break;
                case 2:
                    result = barAltSpeeds[stage];
                    break;
                default:
                    break;
            }
            return result;
        }
        switch (variant) {
            case 0:
                result = regularCounts[stage];
                break;
            case 1:
                result = regularZeros[stage];
                break;
            case 2:
                result = pulseOffsets[stage];
                break;
            default:
                break;
        }

        return result;
    }

    /** Shows a message for five seconds. */
    public final void setMessage(String p_message) {
        message = p_message;
        messageTime = System.currentTimeMillis();
        System.gc();
    }

    /**
     * A message set at time t is reported until t + 5000 ms. Before the first setMessage, message
     * is null, so the result is false.
     */
    public final boolean hasMessage() {
        if (System.currentTimeMillis() - messageTime < 5000L &&
            message != null && !"".equals(message)) {
            return true;
        }
        return false;
    }

    /**
     * Gap between consecutive offsets in the layout's table. Without useAltTable, layout 1, stage
     * 2, frame 1, it gives dotSteps[2][2] - dotSteps[2][1] = 36 - 16 = 20.
     */
    public final int getBarFrameDelta() {
        int result = 0;
        if (useAltTable) {
            switch (layout) {
                case 0:
                    result = dotAltSteps2[stage][frame + 1] -
                        dotAltSteps2[stage][frame];
                    break;
                case 1:
                case 2:
                    result = spinSteps[stage][frame + 1] -
                        spinSteps[stage][frame];
                    break;
                default:
                    break;
            }
        } else {
            switch (layout) {
                case 0:
                    result = barAltTimes[stage][frame + 1] -
                        barAltTimes[stage][frame];
                    break;
                case 1:
                    result = dotSteps[stage][frame + 1] -
                        dotSteps[stage][frame];
                    break;
                case 2:
                    result = waveTimes[stage][frame + 1] -
                        waveTimes[stage][frame];
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Trailing-mark difference for the layout's table. Without useAltTable, layout 0, stage 1,
     * barAltTimes rows 2 and 1 end in 43 and 21, giving 22. dotAltSteps2, spinSteps and waveTimes
     * have 10 rows, so those cases need stage at most 8.
     */
    public final int getBarStageDelta() {
        int result = 0;
        if (useAltTable) {
            switch (layout) {
                case 0:
                    result = dotAltSteps2[stage + 1][dotAltSteps2[stage +
                        1].length -
                        1] -
                        dotAltSteps2[stage][dotAltSteps2[stage].length -
                        1];
                    break;
                case 1:
                case 2:
                    result = spinSteps[stage + 1][spinSteps[stage + 1].length -
                        1] - spinSteps[stage][spinSteps[stage].length - 1];
                    break;
                default:
                    break;
            }
        } else {
            switch (layout) {
                case 0:
                    result = barAltTimes[stage + 1][barAltTimes[stage +
                        1].length -
                        1] - barAltTimes[stage][barAltTimes[stage].length -
                        1];
                    break;
                case 1:
                    result = dotSteps[stage + 1][dotSteps[stage + 1].length -
                        1] - dotSteps[stage][dotSteps[stage].length - 1];
                    break;
                case 2:
                    result = waveTimes[stage + 1][waveTimes[stage + 1].length -
                        1] - waveTimes[stage][waveTimes[stage].length - 1];
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Current frame's offset in the layout's table. With useAltTable, layouts 1 and 2 both read
     * spinSteps.
     */
    public final int getBarFrameValue() {
        int result = 0;
        if (useAltTable) {
            switch (layout) {
                case 0:
                    result = dotAltSteps2[stage][frame];
                    break;
                case 1:
                    result = spinSteps[stage][frame];
                    break;
                case 2:
                    result = spinSteps[stage][frame];
                    break;
                default:
                    break;
            }
        } else {
            switch (layout) {
                case 0:
                    result = barAltTimes[stage][frame];
                    break;
                case 1:
                    result = dotSteps[stage][frame];
                    break;
                case 2:
                    result = waveTimes[stage][frame];
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Returns 0 whichever table family is selected.
     */
    public final int getDefaultOffset() {
        if (useAltTable) {
            return 0;
        }
        return 0;
    }

    /**
     * Per-frame value for the layout. Without useAltTable, layout 0, stage 1, frame 1, it reads
     * barAltSteps[1][1] = 7.
     */
    public final int getFrameWidth() {
        int result = 0;
        if (useAltTable) {
            switch (layout) {
                case 0:
                    result = spinTimes[stage][frame];
                    break;
                case 1:
                case 2:
                    result = spinAltTimes[stage][frame];
                    break;
                default:
                    break;
            }
            return result;
        }
        switch (layout) {
            case 0:
                result = barAltSteps[stage][frame];
                break;
            case 1:
                result = dotAltTimes[stage][frame];
                break;
            case 2:
                result = waveSteps[stage][frame];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * One value per stage, ignoring frame. With useAltTable, stage 1, layout 0 reads
     * waveAltSizes[1] = 30 and layout 1 reads spinAltSizes[1] = 30.
     */
    public final int getFrameHeight() {
        int result = 0;
        if (useAltTable) {
            switch (layout) {
                case 0:
                    result = waveAltSizes[stage];
                    break;
                case 1:
                case 2:
                    result = spinAltSizes[stage];
                    break;
                default:
                    break;
            }
            return result;
        }
        switch (layout) {
            case 0:
                result = dotTimes[stage];
                break;
            case 1:
                result = dotAltSteps[stage];
                break;
            case 2:
                result = waveSizes[stage];
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Offset gap in the orientation's table. Without useAltTable, orientation is ignored and
     * spinAltSteps is read: for stage 1, frame 0, that gives 15 - 0 = 15.
     */
    public final int getFrameLength() {
        if (useAltTable) {
            switch (orientation) {
                case 0:
                    return spinAltCounts[stage][frame + 1] -
                        spinAltCounts[stage][frame];
                case 1:
                    return spinFrameSteps[stage][frame + 1] -
                        spinFrameSteps[stage][frame];
                case 2:
                    return spinFrameSteps[stage][frame + 1] -
                        spinFrameSteps[stage][frame];
                default:
                    return 0;
            }
        }

        return spinAltSteps[stage][frame + 1] -
            spinAltSteps[stage][frame];
    }

    /**
     * Trailing-mark difference for the orientation's table. Without useAltTable, stage 0,
     * spinAltSteps rows 1 and 0 end in 13 and 0, giving 13. All three tables used here have 11
     * rows, so stage can go up to 9.
     */
    public final int getStageLength() {
        if (useAltTable) {
            switch (orientation) {
                case 0:
                    return spinAltCounts[stage + 1][spinAltCounts[stage +
                        1].length -
                        1] -
                        spinAltCounts[stage][spinAltCounts[stage].length -
                        1];
                case 1:
                    return spinFrameSteps[stage + 1][spinFrameSteps[stage +
                        1].length -
                        1] -
                        spinFrameSteps[stage][spinFrameSteps[stage].length -
                        1];
                case 2:
                    return spinFrameSteps[stage + 1][spinFrameSteps[stage +
                        1].length -
                        1] -
                        spinFrameSteps[stage][spinFrameSteps[stage].length -
                        1];
                default:
                    return 0;
            }
        }

        return spinAltSteps[stage + 1][spinAltSteps[stage +
            1].length -
            1] - spinAltSteps[stage][spinAltSteps[stage].length -
            1];
    }

    /**
     * Current frame's offset. With useAltTable, orientation 1, stage 1, frame 2, it reads
     * spinFrameSteps[1][2] = 17.
     */
    public final int getFrameStart() {
        if (useAltTable) {
            switch (orientation) {
                case 0:
                    return spinAltCounts[stage][frame];
                case 1:
                    return spinFrameSteps[stage][frame];
                case 2:
                    return spinFrameSteps[stage][frame];
                default:
                    return 0;
            }
        }

        return spinAltSteps[stage][frame];
    }

    /**
     * Static and stateless; returns 0.
     */
    public static int getDefaultIndex() {
        int result = 0;

        return result;
    }

    /**
     * Per-frame value for the orientation. With useAltTable, orientation 0, stage 6, frame 2, it
     * reads spinAltSizes2[6][2] = 10.
     */
    public final int getFrameCount() {
        if (useAltTable) {
            switch (orientation) {
                case 0:
                    return spinAltSizes2[stage][frame];
                case 1:
                    return spinFrameSizes[stage][frame];
                case 2:
                    return spinFrameSizes[stage][frame];
                default:
                    return 0;
            }
        }

        return spinSizes[stage][frame];
    }

    /**
     * One value per stage. For stage 1, useAltTable gives 21 for orientation 0 and 22 for
     * orientations 1 and 2; without useAltTable it gives 20.
     */
    public final int getStageCount() {
        if (useAltTable) {
            switch (orientation) {
                case 0:
                    return spinAltCounts2[stage];
                case 1:
                case 2:
                    return spinFrameCounts[stage];
                default:
                    return 0;
            }
        }

        return spinCounts[stage];
    }
}
