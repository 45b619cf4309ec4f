/*
 * Shows saved hearing-test results: a list, plus a detail panel for the selected entry. The panel
 * holds both ear threshold tables, the per-ear and combined averages, a graded classification with
 * its ISO value, performance and recommendation text, and any comment. A tap on a list item fills
 * the panel through showResult. A long press opens an edit dialog: saving writes back to the
 * ResultStore singleton and redraws, and deleting opens a confirmation chained to that dialog. Ear
 * tables, zoom buttons and ear labels all open an enlarged preview of the selected result's
 * thresholds, and the four label arrays share one index from gradeIndex.
 */
package app.dallalin.testscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import history.HistoryAdapter;

import data.ResultStore;
import data.TestResult;

import dialogs.DeleteDialog;
import dialogs.TablePreviewDialog;
import dialogs.TestFinishedDialog;

import hearing.test.DallaLinController;

import com.eHealthTools.dallalin.R;
import com.rennenia.dallalin.activity.MainActivity;
import com.rennenia.dallalin.view.ResultTableView;

/**
 * Serves as its own click listener for the two ear tables only; every other clickable view gets an
 * anonymous listener.
 */
public class HistoryFragment extends Fragment implements View.OnClickListener {
    private HistoryAdapter adapter;
    private RecyclerView historyList;
    private ResultTableView leftEarTable;
    private ResultTableView rightEarTable;
    private View demoTitle;
    private TextView avgRightText;
    private TextView avgLeftText;
    private TextView avgBothText;
    private TextView gradeText;
    private TextView isoText;
    private TextView performanceText;
    private TextView recommendationText;
    private TextView commentText;
    /**
     * Kept in a field so the delete confirmation can show it again on cancel and deleteResult can
     * dismiss it.
     */
    private TestFinishedDialog resultDialog;
    /**
     * Holds the most recently opened preview; onPause and onClick consult it to close it or to
     * avoid opening a second one.
     */
    private TablePreviewDialog earDialog;
    private DeleteDialog deleteDialog;
    private Button rightZoomButton;
    private Button leftZoomButton;
    /**
     * Parallel label arrays all indexed by gradeIndex, so each needs at least five entries
     * (indices 0 to 4).
     */
    private String[] gradeNames;
    private String[] isoValues;
    private String[] performanceNames;
    private String[] recommendationNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (earDialog != null && earDialog.isShowing()) {
            earDialog.dismiss();
        }
        if (deleteDialog != null && deleteDialog.isShowing()){
            deleteDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        historyList = view.findViewById( R.id.history_list );
        // The adapter is subclassed inline so its selection callbacks can reach this fragment's
        // views and dialogs, and it is kept in a field because the click handlers and deleteResult
        // read its selection or reload it.
        historyList.setAdapter( adapter = new HistoryAdapter( getActivity() ){

            @Override
            public void onItemLongSelected(TestResult result) {
                super.onItemLongSelected( result );
                resultDialog = new TestFinishedDialog( HistoryFragment.this.getContext(), result ){
                    @Override
                    public void onSave(TestResult result) {
                        super.onSave( result );
                        // Writes the edited result back to the store, then refreshes both the list
                        // rows and the detail panel so each shows the edit.
                        ResultStore.getInstance( getContext() ).replace( result );
                        adapter.notifyDataSetChanged();
                        showResult(result);
                    }

                    @Override
                    public void onDelete(final TestResult result) {
                        super.onDelete( result );
                        // Hidden rather than dismissed, so cancelling the confirmation can show
                        // the same dialog again with its state intact.
                        resultDialog.hide();
                        deleteDialog = new DeleteDialog( getContext(), result ){
                            @Override
                            public void onNegativeClicked() {
                                super.onNegativeClicked();
                                resultDialog.show();
                            }

                            @Override
                            public void onPositiveClicked(TestResult result) {
                                // Deletes the result and then refreshes the list.
                                deleteResult( result );
                            }
                        };

                        deleteDialog.show();
                    }
                };

                resultDialog.show();

            }

            @Override
            public void onItemSelected(TestResult result) {
                super.onItemSelected( result );

                showResult( result );


            }

        } );

        rightEarTable = view.findViewById( R.id.right_ear_tab );
        rightEarTable.setDrawExpand( false );
        leftEarTable = view.findViewById( R.id.left_ear_tab );
        leftEarTable.setDrawExpand( false );
        demoTitle = view.findViewById( R.id.demo_test_title );
        avgRightText = view.findViewById( R.id.avgRightEar );
        avgLeftText = view.findViewById( R.id.avgLeftEar );
        avgBothText = view.findViewById( R.id.avgBothEar );
        rightZoomButton = view.findViewById( R.id.right_ear_zoom_btn );
        leftZoomButton = view.findViewById( R.id.left_ear_zoom_btn );

        rightZoomButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the selection at click time rather than caching it, so the preview follows
                // whatever was selected last.
                TestResult result = adapter.getSelected();
                earDialog = new TablePreviewDialog( getContext(),
                                                    result.isDemonstration(),
                                                    DallaLinController.Ear.RIGHT,
                                                    result.getRightThresholds(), false );
                earDialog.show();
            }
        } );

        leftZoomButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestResult result = adapter.getSelected();
                earDialog = new TablePreviewDialog( getContext(),
                                                    result.isDemonstration(),
                                                    DallaLinController.Ear.LEFT,
                                                    result.getLeftThresholds(), false );
                earDialog.show();
            }
        } );

        // The ear label views open the same previews as the zoom buttons.
        view.findViewById(R.id.right_ear_tv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestResult result = adapter.getSelected();
                earDialog = new TablePreviewDialog(getContext(),
                        result.isDemonstration(),
                        DallaLinController.Ear.RIGHT,
                        result.getRightThresholds(), false );
                earDialog.show();
            }
        });

        view.findViewById(R.id.left_ear_tv).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestResult result = adapter.getSelected();
                earDialog = new TablePreviewDialog(getContext(),
                        result.isDemonstration(),
                        DallaLinController.Ear.LEFT,
                        result.getLeftThresholds(), false );
                earDialog.show();
            }
        });

        gradeText = view.findViewById( R.id.resultGrade );
        isoText = view.findViewById( R.id.isovalue );
        performanceText = view.findViewById( R.id.resultPerformance );
        recommendationText = view.findViewById( R.id.resultRecommendation );
        commentText = view.findViewById( R.id.comment );
        

        // Loaded before the showResult call below, which indexes into these arrays.
        gradeNames = getResources().getStringArray( R.array.grade_of_impairment );
        isoValues = getResources().getStringArray( R.array.audiometric_iso_value );
        performanceNames = getResources().getStringArray( R.array.performance );
        recommendationNames = getResources().getStringArray( R.array.recommendations );

        rightEarTable.setOnClickListener( this );
        leftEarTable.setOnClickListener( this );
        
        // Fills the panel for whatever the adapter already has selected; a null selection leaves
        // the views as inflated.
        showResult( adapter.getSelected() );

    }

    /**
     * Copies one result into the detail views and does nothing for null. Averages are shown as
     * whole numbers with a dB suffix (a right average of 35 gives "35dB"), and one grade index
     * from the two ear averages picks the matching entry in each label array.
     */
    private void showResult(TestResult result) {
        if (result != null) {
            demoTitle.setVisibility( result.isDemonstration() ? View.VISIBLE : View.GONE );

            rightEarTable.setLevels( DallaLinController.Ear.RIGHT, result.getRightThresholds() );
            rightEarTable.setIsDemonstrationTest( result.isDemonstration() );
            leftEarTable.setLevels( DallaLinController.Ear.LEFT, result.getLeftThresholds() );
            leftEarTable.setIsDemonstrationTest( result.isDemonstration() );


            int leftAvg = result.getLeftAverage();
            int rightAvg = result.getRightAverage();

            int i = gradeIndex( leftAvg, rightAvg );

            avgRightText.setText( rightAvg + "dB" );
            avgLeftText.setText( leftAvg + "dB" );
            avgBothText.setText( result.getAverage() + "dB" );

            gradeText.setText( gradeNames[ i ] );
            isoText.setText( isoValues[ i ] );
            performanceText.setText( performanceNames[ i ] );
            recommendationText.setText( recommendationNames[ i ] );

            // A non-empty comment shows both the text and its title, and an empty one hides both;
            // the comment must be non-null since its length is read directly.
            if (result.getComment().length() > 0) {
                commentText.setVisibility( View.VISIBLE );
                commentText.setText( result.getComment() );
                // The title is looked up through getView() inside a try, so if the root or the
                // title view is missing the exception is swallowed and only the comment text
                // changes.
                try {
                    getView().findViewById( R.id.comment_title_tv ).setVisibility( View.VISIBLE );
                } catch (Exception e) {
                }
            }else{
                commentText.setVisibility( View.GONE );
                try {
                    getView().findViewById( R.id.comment_title_tv ).setVisibility( View.GONE );
                } catch (Exception e) {

                }
            }
        }
    }

    // Grade is taken from the better (lower) of the two ear averages
    private int gradeIndex(int leftAvg, int rightAvg) {
        // After this step the bands are: below 26 gives 0, 26 to 40 gives 1, 41 to 60 gives 2, 61
        // to 80 gives 3, and 81 or more gives 4. For example, left 30 and right 45 keep 30, which
        // falls in 26 to 40 and returns 1; equal averages simply use the shared value.
        if (leftAvg > rightAvg) leftAvg = rightAvg;

        if (leftAvg < 81) {
            if (leftAvg < 61) {
                if (leftAvg < 41) {
                    if (leftAvg < 26) {
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        } else {
            return 4;
        }
    }

    /**
     * Removes the result from the store and closes the edit dialog. It then reloads the list if
     * results remain, or tells the host activity the history is empty; that cast requires the host
     * to be MainActivity.
     */
    private void deleteResult(TestResult result) {
        ResultStore rs = ResultStore.getInstance( getContext() );
        rs.delete( result );

        if (resultDialog != null){
            resultDialog.dismiss();
        }

        if (rs.hasResults()){

            adapter.reload( getActivity() );

        }else{
            ((MainActivity) getActivity()).onHistoryEmpty();
        }
    }

    @Override
    public void onClick(View v) {
        
        // Ignores taps while a preview is open, so repeated taps on the tables do not stack
        // dialogs.
        if (earDialog != null && earDialog.isShowing()){
            return;
        }

        // Only the two ear table ids are handled; any other view routed here does nothing.
        switch (v.getId()){
            case R.id.right_ear_tab:

                TestResult result = adapter.getSelected();
                earDialog = new TablePreviewDialog( getContext(),
                                                    result.isDemonstration(),
                                                    DallaLinController.Ear.RIGHT,
                                                    result.getRightThresholds(), false );
                earDialog.show();
                
                break;

            case R.id.left_ear_tab:

                result = adapter.getSelected();
                earDialog = new TablePreviewDialog( getContext(),
                                                    result.isDemonstration(),
                                                    DallaLinController.Ear.LEFT,
                                                    result.getLeftThresholds(), false );
                earDialog.show();
                
                break;
        }
    }
}
