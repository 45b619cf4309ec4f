/*
 * Seeds the result store, opens the history from the side menu and checks what the list, the
 * detail panel and the edit, delete and preview dialogs show, read through view ids and private
 * fields. Other tests call the grading method by reflection and check how results are stored,
 * parsed and averaged. Each value string has seven left fields, then seven right fields. The
 * third, sixth and seventh field of each ear are left out of the averages.
 */
package app.dallalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eHealthTools.dallalin.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import app.dallalin.testscreen.HistoryFragment;
import app.dallalin.testscreen.TestFragment;
import data.TestResult;
import dialogs.DeleteDialog;
import dialogs.TablePreviewDialog;
import dialogs.TestFinishedDialog;

/** The history, editing and deleting a result, the table preview; and their rules. */
public class HistoryScreenTest extends AppTest {
    /**
     * Worked averages for OLDER: left 10, 20, 30 and 40 give 25; right 20 four times gives 20;
     * both ears give 22.5, shown as 23. For NEWER, left is 50, right is 70 and both ears give 60.
     */
    private static final String OLDER = "10;20;90;30;40;90;90;20;20;90;20;20;90;90";
    private static final String NEWER = "50;50;0;50;50;0;0;70;70;0;70;70;0;0";

    private void openHistory() {
        // Closing the rate-us prompt first keeps its views off the screen during these checks.
        setPref("RATE_US_CLOSED", true);
        launch();
        menu(R.id.menu_history);
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.history_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The panel's comment (the rows hold views of the same id). */
    private TextView panelComment() {
        // The rows carry a comment view with the same id, so findViewById could return a row's
        // view. The panel's view is read from the fragment's field instead.
        return read(screen(), "commentText");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstAndATapFillsThePanel() {
        storeResult(1000, false, "", OLDER);
        storeResult(2000, true, "newer one", NEWER);
        openHistory();
        assertTrue(screen() instanceof HistoryFragment);
        assertEquals("newer one", text(row(0), R.id.comment));
        // An empty comment hides the row's comment view.
        assertFalse(visible(row(1).findViewById(R.id.comment)));
        // the newest is selected at first
        assertTrue(visible(activity.findViewById(R.id.demo_test_title)));
        assertEquals("newer one", panelComment().getText().toString());
        // The newest result's better ear is at 50 dB, which falls in the 41 to 60 band, hence
        // moderate impairment.
        assertEquals("60dB", text(R.id.avgBothEar));
        assertEquals("Moderate impairment", text(R.id.resultGrade));

        row(1).performClick();
        idle();
        assertFalse(visible(activity.findViewById(R.id.demo_test_title)));
        assertEquals("25dB", text(R.id.avgLeftEar));
        assertEquals("20dB", text(R.id.avgRightEar));
        // 25 and 20 average to 22.5, rounded to 23. The better ear at 20 dB grades as no
        // impairment, band index 0, which also picks the first performance and recommendation
        // lines.
        assertEquals("23dB", text(R.id.avgBothEar));
        assertEquals("No impairment", text(R.id.resultGrade));
        assertEquals("25 dB or better", text(R.id.isovalue));
        assertEquals(activity.getResources().getStringArray(R.array.performance)[0], text(R.id.resultPerformance));
        assertEquals(activity.getResources().getStringArray(R.array.recommendations)[0], text(R.id.resultRecommendation));
        // An empty comment hides both the panel's comment and its title.
        assertFalse(visible(panelComment()));
        assertFalse(visible(activity.findViewById(R.id.comment_title_tv)));
    }

    @Test
    public void longPressEditsTheCommentAndDeleteAsksFirst() {
        storeResult(1000, false, "old words", OLDER);
        openHistory();
        row(0).performLongClick();
        idle();
        Dialog edit = dialog();
        assertTrue(edit instanceof TestFinishedDialog);
        assertEquals(activity.getString(R.string.test_edit_title), text(edit, R.id.finish_title));
        ((EditText) edit.findViewById(R.id.finish_comment)).setText("  new words ");
        // The surrounding spaces are trimmed on save, both in the store and in the panel.
        click(edit, R.id.finished_save);
        assertEquals("new words", store().loadAll().get(0).getComment());
        assertEquals("new words", panelComment().getText().toString());

        row(0).performLongClick();
        idle();
        edit = dialog();
        click(edit, R.id.edit_delete);
        Dialog delete = dialog();
        assertTrue(delete instanceof DeleteDialog);
        // The edit dialog hides while the delete question is up and returns when No is pressed.
        assertFalse(edit.isShowing());
        click(delete, R.id.dialog_negative_button);
        assertTrue(edit.isShowing());
        assertTrue(store().hasResults());

        click(edit, R.id.edit_delete);
        click(dialog(), R.id.dialog_positive_button);
        assertFalse(store().hasResults());
        assertFalse(edit.isShowing());
        // After a confirmed delete, the edit dialog is dismissed and its window detached, not just
        // hidden.
        assertFalse(edit.getWindow().getDecorView().isAttachedToWindow());
        // the last result is gone: back to the test screen
        assertTrue(screen() instanceof TestFragment);
    }

    @Test
    public void deletingOneOfTwoReloadsAndSelectsTheNewest() {
        storeResult(1000, false, "older", OLDER);
        storeResult(2000, false, "newer", NEWER);
        openHistory();
        // Row 1 is the older result, since the list is newest first.
        row(1).performLongClick();
        idle();
        click(dialog(), R.id.edit_delete);
        click(dialog(), R.id.dialog_positive_button);
        assertTrue(screen() instanceof HistoryFragment);
        RecyclerView list = activity.findViewById(R.id.history_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // The remaining result is selected and shown in the panel, and the history stays up
        // because a result is left.
        assertEquals("newer", panelComment().getText().toString());
        assertEquals(2000, store().loadAll().get(0).getTimestamp());
    }

    @Test
    public void zoomTitlesAndTablesOpenTheEarPreviewOneAtATime() {
        storeResult(1000, false, "", OLDER);
        openHistory();
        click(R.id.right_ear_zoom_btn);
        Dialog preview = dialog();
        assertTrue(preview instanceof TablePreviewDialog);
        TextView title = preview.findViewById(R.id.preview_title);
        assertEquals("Right ear", title.getText().toString());
        assertEquals(activity.getColor(R.color.TabRightEarTitle), title.getCurrentTextColor());
        click(preview, R.id.preview_close);
        assertFalse(preview.isShowing());

        // Each ear's preview opens from either its zoom button or its title, and its title uses
        // that ear's own colour.
        click(R.id.left_ear_tv);
        preview = dialog();
        title = preview.findViewById(R.id.preview_title);
        assertEquals("Left ear", title.getText().toString());
        assertEquals(activity.getColor(R.color.TabLeftEarTitle), title.getCurrentTextColor());

        // a table tap while a preview is open opens no second one
        click(R.id.right_ear_tab);
        assertSame(preview, dialog());
        preview.dismiss();
        // Once the preview is dismissed, a table tap opens one again.
        click(R.id.left_ear_tab);
        assertEquals("Left ear", text(dialog(), R.id.preview_title));
        click(R.id.left_ear_zoom_btn);
        click(R.id.right_ear_tv);
        assertEquals("Right ear", text(dialog(), R.id.preview_title));
    }

    @Test
    public void gradeComesFromTheBetterEarInFiveBands() throws Exception {
        Method grade = HistoryFragment.class.getDeclaredMethod("gradeIndex", int.class, int.class);
        grade.setAccessible(true);
        HistoryFragment fragment = new HistoryFragment();
        // Each case is left, right and the expected band. The bands end at 25, 40, 60 and 80, and
        // the cases fit the lower ear deciding, so 90 and 26 give band 1.
        int[][] cases = {{25, 90, 0}, {90, 26, 1}, {40, 40, 1}, {41, 70, 2}, {60, 60, 2},
                {61, 61, 3}, {80, 95, 3}, {81, 81, 4}};
        for (int[] c : cases) {
            assertEquals(c[2], grade.invoke(fragment, c[0], c[1]));
        }
    }

    @Test
    public void resultsAreStoredAsFourteenDotSeparatedFieldsWhateverTheLocale() {
        Locale before = Locale.getDefault();
        // This locale's default number format may differ, yet the stored string must still use
        // dots and two decimals.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            float[] left = {12.5f, 20, 30, 40, 50, 60, 70};
            float[] right = {75.01f, 0, 5, 10, 15, 20, 25};
            store().insert(new TestResult(false, "", left, right));
        } finally {
            Locale.setDefault(before);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("htstore").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT Value FROM Results", null);
        cursor.moveToFirst();
        // The string holds seven left values, then seven right values, each with two decimals and
        // semicolons between.
        assertEquals("12.50;20.00;30.00;40.00;50.00;60.00;70.00;75.01;0.00;5.00;10.00;15.00;20.00;25.00", cursor.getString(0));
        cursor.close();
        db.close();
        TestResult read = store().loadAll().get(0);
        assertEquals(12.5f, read.getLeftThresholds()[0], 0);
        // Two decimals bring back 75.01 only to within float rounding, hence the tolerance.
        assertEquals(75.01f, read.getRightThresholds()[0], 0.001);
    }

    @Test
    public void aBadFieldReadsAsZeroAndAveragesSkipTheOtherPitches() {
        // x cannot be parsed and reads as 0. Skipping the 99s, left averages 0, 20, 30 and 40 to
        // 22.5, shown as 23, and both ears together average to 21.
        TestResult result = new TestResult(1, false, "", "x;20;99;30;40;99;99;20;20;99;20;20;99;99");
        assertEquals(0f, result.getLeftThresholds()[0], 0);
        assertEquals(23, result.getLeftAverage());
        assertEquals(20, result.getRightAverage());
        assertEquals(21, result.getAverage());
        // Fewer than fourteen fields leave the thresholds null.
        assertNull(new TestResult(1, false, "", "1;2;3").getLeftThresholds());
    }

    @Test
    public void storeKeepsNewestFirstReplacesByDateAndIsEmptyAsNull() {
        // An empty store gives null, not an empty list.
        assertNull(store().loadAll());
        assertFalse(store().hasResults());
        storeResult(2000, false, "b", OLDER);
        storeResult(3000, false, "c", OLDER);
        storeResult(1000, false, "a", OLDER);
        // a second result with the same date is not added
        storeResult(1000, false, "a again", OLDER);
        TestResult edited = new TestResult(2000, true, "b edited", NEWER);
        // replace finds the result by its date and overwrites its comment, demo flag and values.
        store().replace(edited);
        List<TestResult> all = store().loadAll();
        assertEquals(3, all.size());
        // The order is newest first by date, whatever the insert order.
        assertEquals("c", all.get(0).getComment());
        assertEquals("b edited", all.get(1).getComment());
        assertTrue(all.get(1).isDemonstration());
        assertEquals("a", all.get(2).getComment());
        store().delete(all.get(0));
        assertEquals(2, store().loadAll().size());
    }
}
