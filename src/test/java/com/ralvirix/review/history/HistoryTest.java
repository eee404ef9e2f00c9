/*
 * Checks HistoryActivity's correction, solve and analysis tabs against records seeded for a fresh
 * user through debug history requests, and checks its delete flow. setUp seeds two corrections,
 * one of them failed, plus one solve, and selects the correction tab through the static
 * AndroidConfig.processType. listOf waits until the list adapter holds the expected number of rows
 * before any row is built or tapped.
 */
package com.ralvirix.review.history;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.review.MainActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.solve.SolveWebSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static com.ralvirix.review.customCamera.Shots.*;
import static org.junit.Assert.*;

/** Study history: finished corrections and solves listed in their tabs, opened, deleted. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Three records are seeded: a correction, a failed correction and a solve.
        uid = tourist();
        get("/debug/history?userid=" + uid + "&subtype=subTypeCorrect");
        get("/debug/history?userid=" + uid + "&subtype=subTypeCorrect&success=false");
        get("/debug/history?userid=" + uid + "&subtype=subTypeSolve");
        // processType is static and picks the tab the screen loads. The analysis test sets a
        // different value before starting its screen.
        AndroidConfig.processType = "subTypeCorrect";
    }

    private static ListView listOf(HistoryActivity history, int rows) throws Exception {
        ListView list = history.findViewById(R.id.historyList);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static void tapRow(ListView list, int position) {
        // Builds the row through the adapter and passes it to performItemClick with the position
        // as its id, which fires the list's item-click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void listsCorrectionsAndSolvesInTheirTabsAndOpensOne() throws Exception {
        MainActivity home = start(MainActivity.class, new Intent(app(), MainActivity.class));
        click(home.findViewById(R.id.history));
        HistoryActivity history = start(HistoryActivity.class, next(HistoryActivity.class));
        ListView list = listOf(history, 2);
        View failed = list.getAdapter().getView(0, null, list); // newest first
        assertEquals("批改失败", ((TextView) failed.findViewById(R.id.correctStatusText)).getText().toString());
        click(history.findViewById(R.id.type_switch_solve));
        // The solve tab shows the single seeded solve. Tapping it opens SolveWebSocket in history
        // mode with a session id and an http image path.
        tapRow(listOf(history, 1), 0);
        Intent open = next(SolveWebSocket.class);
        assertEquals("history", open.getStringExtra("mark"));
        assertNotNull(open.getStringExtra("suitesessionid"));
        assertTrue(open.getStringExtra("imagePath").startsWith("http"));
    }

    @Test
    public void analysisRecordOpensTheCorrectionScreen() throws Exception {
        get("/debug/history?userid=" + uid + "&subtype=subTypeAnalysis");
        AndroidConfig.processType = "subTypeAnalysis";
        HistoryActivity history = start(HistoryActivity.class, new Intent(app(), HistoryActivity.class));
        // An analysis record opens the correction screen instead, also in history mode.
        tapRow(listOf(history, 1), 0);
        assertEquals("history", next(ViewAssemblyWebSocket.class).getStringExtra("mark"));
    }

    @Test
    public void deletesSelectedRecordsDownToTheEmptyState() throws Exception {
        HistoryActivity history = start(HistoryActivity.class, new Intent(app(), HistoryActivity.class));
        listOf(history, 2);
        // Manage mode, select all, delete, then confirm with the dialog's second button. The
        // screen then starts again with no records, so history_null is shown.
        click(history.findViewById(R.id.manage));
        click(history.findViewById(R.id.delete_all));
        click(history.findViewById(R.id.btn_delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        click(confirm.findViewById(R.id.btn_two));
        HistoryActivity again = start(HistoryActivity.class, next(HistoryActivity.class));
        await(() -> again.findViewById(R.id.history_null).getVisibility() == View.VISIBLE);
    }
}
