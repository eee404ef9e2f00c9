/*
 * Robolectric tests drive the kiosk's report screens against data recorded through the exam
 * helper. Each test first records graded exams for a class and then opens one screen, polling with
 * await until its list or text has filled. setUp picks a teacher and a per-test id, and every
 * class, exam id and student gets that id appended, so a test sees only its own rows. The report
 * helper gives each screen the same extras a history row passes to it. tearDown calls closeAll
 * after each test.
 */
package com.ralvirix.review.pingceji;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.spinner.ClassInfo;
import com.youth.banner.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.ralvirix.review.customCamera.Shots.*;
import static com.ralvirix.review.pingceji.Kiosk.*;
import static org.junit.Assert.*;

/** The reports on graded exams: history (filtered), class ranking, class study, a student's study, detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskReportsTest {
    private String teacher, id;

    @Before
    public void setUp() throws Exception {
        teacher = teacher();
        // The nanosecond clock gives each test its own suffix, so rows that other tests have
        // already stored never match this test's classes or students.
        id = "" + System.nanoTime();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    /** The screen a history row's buttons open, with the extras the row gives it. */
    private static Intent report(Class<?> screen, String classid, String exam) {
        // className is "班" plus the classid. For example, classid "D" + id shows as "班D" + id in
        // the titles that two tests below assert.
        return new Intent(app(), screen).putExtra("classid", classid).putExtra("examinationName", exam).putExtra("className", "班" + classid);
    }

    @Test
    public void historyOfGradedExamsFilteredByClassAndDates() throws Exception {
        feed(2, 120, 160);
        ViewPingCeJiActivity kiosk = open(ViewPingCeJiActivity.class, new Intent(app(), ViewPingCeJiActivity.class));
        awaitText(kiosk, R.id.text, "已完成批改");
        exam(teacher, "a1" + id, "A" + id, "期中", "s1" + id, 100, 0);
        exam(teacher, "b1" + id, "B" + id, "期末", "s2" + id, 100, 100);
        click(kiosk.findViewById(R.id.pigaijilu));
        awaitShown(kiosk, R.id.have_data);
        RecyclerView rows = kiosk.findViewById(R.id.history_recyclerview);
        // The list shows three rows before filtering, and the class filter below must reduce it to
        // one.
        await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

        Spinner classes = kiosk.findViewById(R.id.spinner_class_name); // by class
        // The loop looks for the spinner entry whose ClassInfo classid is "B" + id. It does not
        // stop on a match, so if two entries matched, the last one would be selected.
        for (int i = 0; i < classes.getCount(); i++) {
            if (("B" + id).equals(((ClassInfo) classes.getAdapter().getItem(i)).getClassid())) {
                classes.setSelection(i);
            }
        }
        click(kiosk.findViewById(R.id.choice));
        // The test waits for both the adapter count and the laid-out child count, so that
        // getChildAt(0) below really is the B exam's row.
        await(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
        click(rows.getChildAt(0).findViewById(R.id.history_ranking));
        Intent ranking = next(ClassRanking.class);
        // The ranking button forwards its row's classid and exam name: class B and its 期末 exam.
        assertEquals("B" + id, ranking.getStringExtra("classid"));
        assertEquals("期末", ranking.getStringExtra("examinationName"));

        click(kiosk.findViewById(R.id.choice_date)); // by dates: a range before today finds nothing
        AlertDialog dates = (AlertDialog) ShadowDialog.getLatestDialog();
        List<DatePicker> pickers = new ArrayList<>();
        // The dialog's pickers are found by walking its view tree. Index 0 is taken as the start
        // date and index 1 as the end date, in the order the walk finds them.
        collect(dates.getWindow().getDecorView(), pickers);
        // DatePicker months are zero-based, so (2020, 0, 1) is 1 January and (2020, 11, 31) is 31
        // December, which time_show formats as 2020.01.01-2020.12.31.
        pickers.get(0).updateDate(2020, 0, 1);
        pickers.get(1).updateDate(2020, 11, 31);
        click(dates.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("2020.01.01-2020.12.31", text(kiosk, R.id.time_show));
        click(kiosk.findViewById(R.id.choice));
        awaitShown(kiosk, R.id.no_data);
    }

    /**
     * Depth-first walk that appends every DatePicker to out in layout order. It does not search
     * inside a DatePicker's own children.
     */
    private static void collect(View v, List<DatePicker> out) {
        if (v instanceof DatePicker) {
            out.add((DatePicker) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    @Test
    public void classRankingOrdersTheStudentsByScore() throws Exception {
        exam(teacher, "r1" + id, "C" + id, "期中", "low" + id, 0, 100);
        exam(teacher, "r2" + id, "C" + id, "期中", "top" + id, 100, 100);
        ListView body = open(ClassRanking.class, report(ClassRanking.class, "C" + id, "期中")).findViewById(R.id.body);
        await(() -> body.getAdapter() != null && body.getAdapter().getCount() == 2);
        View first = body.getAdapter().getView(0, null, body);
        // Going by these assertions, a student's score is the mean of the two marks passed to
        // exam: "top" has 100 and 100, giving 100 and rank 1, while "low" has 0 and 100, giving
        // 50. The name cell adds the prefix 名.
        assertEquals("1", cell(first, R.id.item_rank));
        assertEquals("名top" + id, cell(first, R.id.item_name));
        assertEquals("100", cell(first, R.id.item_score));
        assertEquals("50", cell(body.getAdapter().getView(1, null, body), R.id.item_score));

        // With no classid extra the query fails, and the only visible result is the 查询失败 toast.
        open(ClassRanking.class, new Intent(app(), ClassRanking.class)); // no class
        await(() -> "查询失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads the text of one TextView in a row that getView built without a recycled view.
     */
    private static String cell(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void classStudyListsTheStudentsAndOpensTheirStudy() throws Exception {
        exam(teacher, "c1" + id, "D" + id, "期中", "1" + id, 100, 0);
        exam(teacher, "c2" + id, "D" + id, "期中", "2" + id, 0, 0);
        ViewClassLearnActivity study = open(ViewClassLearnActivity.class, report(ViewClassLearnActivity.class, "D" + id, "期中"));
        assertEquals("班D" + id, text(study, R.id.knowledge_grasp_text));
        ListView students = study.findViewById(R.id.user_info);
        await(() -> students.getAdapter() != null && students.getAdapter().getCount() == 2);
        // Clicking position 1 opens the second recorded student, whose userid extra must be "2" +
        // id.
        students.performItemClick(students.getAdapter().getView(1, null, students), 1, 1);
        assertEquals("2" + id, next(ViewPersonalLearnActivity.class).getStringExtra("userid"));

        open(ViewClassLearnActivity.class, new Intent(app(), ViewClassLearnActivity.class)); // no class
        await(() -> "学生信息查询错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void studentStudyShowsTheLatestExamAndAnyChosenOne() throws Exception {
        exam(teacher, "p1" + id, "E" + id, "期中", "9" + id, 100, 0);
        // The sleep of more than a second makes the second exam strictly later, so the screen
        // opens on it (100) rather than on the first one (mean of 100 and 0 = 50).
        Thread.sleep(1100); // a later exam
        exam(teacher, "p2" + id, "E" + id, "期中", "9" + id, 100, 100);
        ViewPersonalLearnActivity study = open(ViewPersonalLearnActivity.class, report(ViewPersonalLearnActivity.class, "E" + id, "期中"));
        awaitText(study, R.id.text_score, "100");
        ListView scores = study.findViewById(R.id.score_item);
        ListView mastery = study.findViewById(R.id.mastery_knowledge_item);
        // There is one score row per exam of this student (two) and one mastery row.
        await(() -> scores.getAdapter().getCount() == 2 && mastery.getAdapter() != null && mastery.getAdapter().getCount() == 1);
        // The Banner's first child is its ViewPager, which holds a single page here.
        ViewPager pages = (ViewPager) ((Banner) study.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());

        ExpandableListView students = study.findViewById(R.id.personal_expand);
        // When expanded, the group shows its header plus one row per exam: with two exams that is
        // 3 rows, and in the detail test with one exam it is 2.
        openGroup(students, 3);
        students.performItemClick(students.getChildAt(2), 2, 2); // the earlier exam
        awaitText(study, R.id.text_score, "50");
    }

    /** Clicks the first student until the history the first click fetched lets it open; waits for its rows. */
    private static void openGroup(ExpandableListView students, int rows) throws InterruptedException {
        await(() -> students.getExpandableListAdapter() != null && students.getChildCount() > 0);
        // The click is repeated inside the poll because a click made before the student's history
        // has arrived does not expand the group. Once the group is expanded, the poll stops
        // clicking and just waits for the row count.
        await(() -> {
            if (!students.isGroupExpanded(0)) {
                students.performItemClick(students.getChildAt(0), 0, 0);
            }
            return students.getChildCount() == rows;
        });
    }

    @Test
    public void detailListsEachStudentsExams() throws Exception {
        exam(teacher, "d1" + id, "F" + id, "期中", "7" + id, 100, 0);
        ViewDetailActivity detail = open(ViewDetailActivity.class, report(ViewDetailActivity.class, "F" + id, "期中"));
        assertEquals("班F" + id, text(detail, R.id.text_class_name));
        ExpandableListView students = detail.findViewById(R.id.personal_expand);
        openGroup(students, 2);
        students.performItemClick(students.getChildAt(1), 1, 1);
        // Clicking the exam row shows a toast with that exam's id, "d1" + id.
        await(() -> ("d1" + id).equals(ShadowToast.getTextOfLatestToast()));
    }
}
