/*
 * Checks the hearing test's rules on a bare Robolectric activity, with a TestTableView and a
 * DallaLinController built before each test and no app screen around them. The controller's
 * listener writes each callback it receives into heard as a string, so tests can assert on the
 * order and count of events. Private fields such as rightThresholds, freqIndex and rightLevels are
 * read by name through the inherited read helper. Controller indices and plot positions differ for
 * the first three pitches: index 0 is drawn at plot position 2 and index 2 at position 0, which is
 * why several asserts read a different slot from the one they set.
 */
package app.dallalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eHealthTools.dallalin.R;
import com.rennenia.dallalin.view.ResultTableView;
import com.rennenia.dallalin.view.TestTableView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hearing.audio.ToneGenerator;
import hearing.test.DallaLinController;
import hearing.test.DallaLinController.Ear;
import hearing.test.DallaLinListener;

/** The rules the hearing test rests on: the controller's steps and walk, and the table's mapping. */
public class TestRulesTest extends AppTest {
    private Activity host;
    private TestTableView table;
    private DallaLinController test;
    /**
     * Holds one string per listener callback, and also the picks logged in the drag test; onReset
     * adds nothing.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void beginTest() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        table = new TestTableView(host, null);
        test = new DallaLinController(host, table, new DallaLinListener() {
            public void onReset() {}
            public void onAllOthersMeasured() { heard.add("all others"); }
            public void onResults(float[] left, float[] right) { heard.add("results " + left[0] + " " + right[6]); }
            public void onEarChanged(Ear ear) { heard.add(ear.toString()); }
        });
        // beginTest runs here, so every test begins mid-test at index 0 of the right ear.
        test.beginTest();
    }

    private float right(int index) {
        return ((float[]) read(test, "rightThresholds"))[index];
    }

    private int index() {
        return read(test, "freqIndex");
    }

    /**
     * Builds an unattached View that carries only the id, because onClick gets nothing else; this
     * reaches the controller's button handling without inflating a layout.
     */
    private void press(int id) {
        View view = new View(host);
        view.setId(id);
        test.onClick(view);
    }

    @Test
    public void answersStepBy5dBAndConfirmAtZeroOrOverTheMaximum() {
        // Each cell starts at 40 dB: cannot hear raises it to 45, can hear lowers it to 35, and
        // reset puts it back to 40 so the second answer starts from the same level.
        test.onCannotHear();
        assertEquals(45f, right(0), 0);
        test.reset();
        test.onCanHear();
        assertEquals(35f, right(0), 0);
        // Seven more can-hear answers go from 35 to 0 in 5 dB steps while staying on index 0; only
        // the next can-hear at 0 confirms the cell and moves on.
        for (int i = 0; i < 7; i++) test.onCanHear();
        assertEquals(0f, right(0), 0);
        assertEquals(0, index());
        test.onCanHear();
        assertEquals(1, index());

        // 500 Hz: the maximum is 75, so "cannot hear" at 75 marks 75.01 and moves on
        for (int i = 0; i < 7; i++) test.onCannotHear();
        // From 40, seven cannot-hear answers reach 40 + 7 × 5 = 75 without leaving the cell.
        assertEquals(75f, right(1), 0);
        test.onCannotHear();
        // The tolerance is needed because 75.01 is not exact as a float.
        assertEquals(75.01f, right(1), 0.0001);
        assertEquals(2, index());
    }

    @Test
    public void arrowsWalkThePitchesAndWrapToTheOtherEar() {
        // Right arrow walks plot positions upward: indices 3 to 6 are plot positions 3 to 6, then
        // the walk wraps from the top pitch (index 6) to the bottom one (index 2, plot position 0)
        // and climbs through 1 and 0 to 3 again.
        int[] up = {3, 4, 5, 6, 2, 1, 0, 3};
        for (int expected : up) {
            press(R.id.right_arrow);
            assertEquals(expected, index());
        }
        // The eight presses crossed the top pitch once, and the ear is now the left one.
        assertEquals(Ear.LEFT, test.getCurrentEar());
        // Left arrow from index 3 walks down through plot positions 2, 1 and 0, then wraps from
        // the bottom pitch to index 6, which brings the test back to the right ear.
        int[] down = {0, 1, 2, 6};
        for (int expected : down) {
            press(R.id.left_arrow);
            assertEquals(expected, index());
        }
        assertEquals(Ear.RIGHT, test.getCurrentEar());
        // a new test on the same controller plays the pitch the table shows
        test.reset();
        test.beginTest();
        // The walk ended at index 6, and the restarted test plays 8000 Hz for that index instead
        // of going back to index 0's 1000 Hz.
        assertEquals(8000.0, (double) read(ToneGenerator.getInstance(host), "frequency"), 0);
    }

    @Test
    public void nextConfirmsEachCellAndFinishComesWithTheLastOne() {
        // There are fourteen cells, seven per ear; thirteen presses confirm all but the last,
        // which is left index 6, and onAllOthersMeasured has fired exactly once by then.
        for (int i = 0; i < 13; i++) press(R.id.next_test);
        assertEquals(1, java.util.Collections.frequency(heard, "all others"));
        assertEquals(Ear.LEFT, test.getCurrentEar());
        assertEquals(6, index());
        press(R.id.next_test);
        // Both logged values are 40.0 because left[0] and right[6] were never answered and keep
        // the starting level.
        assertEquals("results 40.0 40.0", heard.get(heard.size() - 1));
        // once finished, Next hands the results on again
        press(R.id.next_test);
        assertEquals(2, heard.stream().filter(s -> s.startsWith("results")).count());
        // a second test on the same controller delivers its own results once
        test.reset();
        test.beginTest();
        for (int i = 0; i < 14; i++) press(R.id.next_test);
        // The count goes from 2 to 3, so the repeated delivery of the finished test does not carry
        // into the fresh one.
        assertEquals(3, heard.stream().filter(s -> s.startsWith("results")).count());
        assertEquals("results 40.0 40.0", heard.get(heard.size() - 1));
    }

    @Test
    public void aNewToneEndsTheOldLoopsAndStepsAtTheTracksRate() {
        ToneGenerator tone = ToneGenerator.getInstance(host);
        // getInstance returns the generator the controller's tone already uses, and this starts
        // 2000 Hz on it.
        tone.start(2000);
        // Counts live threads with any ToneGenerator frame in a method whose name starts with
        // play; exactly two must be running, so loops from earlier tones have ended rather than
        // added to the count.
        assertEquals(2, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.isAlive()
                && Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(ToneGenerator.class.getName())
                && frame.getMethodName().startsWith("play"))).count());
        AudioTrack track = read(tone, "toneTrack");
        // The stored sampleRate must equal the rate the created AudioTrack reports.
        assertEquals(track.getSampleRate(), (int) read(tone, "sampleRate"));
    }

    @Test
    public void tableSwapsTheFirstThreeIndices() {
        // Controller index 0 is stored at plot position 2, while index 4 stays at plot position 4.
        table.setLevel(Ear.RIGHT, 0, 30f);
        table.setLevel(Ear.RIGHT, 4, 50f);
        float[] plot = read(table, "rightLevels");
        assertEquals(30f, plot[2], 0);
        assertEquals(50f, plot[4], 0);

        ResultTableView result = new ResultTableView(host, null);
        // ResultTableView applies the same mapping to a whole array: the first three values are
        // reversed and the rest keep their places.
        result.setLevels(Ear.LEFT, new float[]{1, 2, 3, 4, 5, 6, 7});
        assertArrayEquals(new float[]{3, 2, 1, 4, 5, 6, 7}, read(result, "leftLevels"), 0);
    }

    private boolean touch(int action, float x, float y) {
        // Down time is 0 and event time is the current uptime; the view is given only the action
        // and the position.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        return table.dispatchTouchEvent(event);
    }

    @Test
    public void dragSnapsTo5dBWithinTheColumnAndATapKeepsTheLevel() throws InterruptedException {
        final List<Integer> levels = new ArrayList<>();
        table.setTestViewListener(new TestTableView.TestViewListener() {
            public void onLevelSelected(int level) { levels.add(level); }
            public void onEarFrequencySelected(Ear ear, int freqIndex) { heard.add("picked " + ear + " " + freqIndex); }
        });
        // taller than the grid, so the grid sits lower in the view
        table.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 400, 400);
        // Controller index 0 at 40 dB is the point drawn in plot column 2.
        table.setLevel(Ear.RIGHT, 0, 40f);
        float x = ((float[]) read(table, "freqX"))[2];
        float plotHeight = read(table, "plotHeight");
        // Levels run down the plot at 1% of plotHeight per dB from the grid's top, which is
        // plotTop0 moved by offsetY, so 40 dB sits 0.4 × plotHeight below it.
        float y40 = (float) read(table, "offsetY") + (float) read(table, "plotTop0") + 0.4f * plotHeight;

        // a tap picks the point and leaves its level alone
        touch(MotionEvent.ACTION_DOWN, x, y40);
        touch(MotionEvent.ACTION_UP, x, y40);
        // The tap reports controller index 0 for plot column 2 and sends no level to
        // onLevelSelected.
        assertEquals("picked RIGHT 0", heard.get(heard.size() - 1));
        assertEquals(40f, ((float[]) read(table, "rightLevels"))[2], 0);
        // a tap on an untested point leaves it untested
        float x2000 = ((float[]) read(table, "freqX"))[3];
        touch(MotionEvent.ACTION_DOWN, x2000, y40);
        touch(MotionEvent.ACTION_UP, x2000, y40);
        assertEquals("picked RIGHT 3", heard.get(heard.size() - 1));
        // Index 3 is plot column 3, and -1 marks a point that is still untested.
        assertEquals(-1f, ((float[]) read(table, "rightLevels"))[3], 0);
        assertTrue(levels.isEmpty());

        touch(MotionEvent.ACTION_DOWN, x, y40);
        Thread.sleep(250); // moves in the first 200 ms (wall clock) do not drag
        // A point 0.12 × plotHeight below 40 dB is 52 dB, which snaps to 50.
        touch(MotionEvent.ACTION_MOVE, x, y40 + 0.12f * plotHeight);
        assertEquals(Integer.valueOf(50), levels.get(levels.size() - 1));
        // A full plotHeight lower would be 140 dB, but the level stops at 80, the limit of this
        // column.
        touch(MotionEvent.ACTION_MOVE, x, y40 + plotHeight);
        assertEquals(Integer.valueOf(80), levels.get(levels.size() - 1));
        touch(MotionEvent.ACTION_UP, x, y40 + plotHeight);
        // Releasing after the drag keeps the last dragged level, 80, at plot position 2.
        assertEquals(80f, ((float[]) read(table, "rightLevels"))[2], 0);
    }
}
