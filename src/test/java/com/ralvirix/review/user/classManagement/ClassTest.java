/*
 * Covers classes and homework end to end on a tablet-sized screen (w1280dp-h800dp): creating,
 * sharing, editing and dissolving a class, publishing chosen exercises, a student joining and
 * handing in, and the teacher's view of who finished. Besides driving the UI, tests prepare and
 * check server data through call, which posts a service command to /app/mathAppCenterApi as a
 * given user id; newUser, newClass, join, newJob and jobs wrap those commands.
 * SelectIdentityActivity.userStatus is set before activities start, where 2 hides the join bar and
 * 1 hides the create button. setUp clears the static exercise selection and the static map of
 * answer bitmaps, so nothing chosen or photographed carries over between tests.
 */
package com.ralvirix.review.user.classManagement;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.MainUserActivity;
import com.ralvirix.review.R;
import com.ralvirix.review.SelectIdentityActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.customCamera.CameraImage;
import com.ralvirix.review.user.classManagement.classMethod.ClassworkAdapter;
import com.ralvirix.review.user.prepare.PrepareLessonContextActivity;
import com.ralvirix.review.user.prepare.PrepareLessonsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.ralvirix.review.UserFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Classes and homework: a teacher's class card, publishing homework, a student handing in, who finished. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ClassTest {
    /**
     * The two exercise keys newJob assigns; a key is a knowledge node, then # and the exercise's
     * row index, as eachExerciseGroupKeepsItsOwnChoice shows, where clicking the second row of 移项
     * gives 移项#1.
     */
    private static final String K0 = "axskg:math/全等三角形#0", K1 = "axskg:math/全等三角形#1";

    @Before
    public void setUp() throws Exception {
        reset();
        ClassworkAdapter.select_classwork.clear();
        CameraImage.getClassworkBitmap().clear();
    }

    /** A request to the stand-in as user uid; the reply's content. */
    private static JSONObject call(String uid, String service, JSONObject content) throws Exception {
        // userid is also put into content, so the caller's object is modified; the reply is parsed
        // and only its content object is returned.
        return new JSONObject(HttpCommunication.postBody("/app/mathAppCenterApi",
                MathMsgHeadUtils.createAppMsg(uid, "", service, "", content.put("userid", uid)))).getJSONObject("content");
    }

    private static String newUser() throws Exception {
        // Written out in full because this class's own call hides the statically imported
        // UserFlow.call; the reply, cast to a JSONObject, carries the new tourist's userId.
        return ((JSONObject) com.ralvirix.review.UserFlow.call(new JSONObject().put("type", "userTourist"))).getString("userId");
    }

    private static int newClass(String teacher, String name) throws Exception {
        // Creates the class as the teacher and returns the numeric id from the reply, the same
        // number a student types in to join.
        return call(teacher, "GeneralAddvalue", new JSONObject().put("cmd", "classInfo").put("type", "add")
                .put("classname", name).put("brief", "").put("createname", "王老师")).getInt("id");
    }

    private static void join(String student, int classId) throws Exception {
        call(student, "GeneralAddvalue", new JSONObject().put("cmd", "classInfo").put("type", "join").put("id", classId));
    }

    /**
     * classid is sent as a string inside an array, and the deadline is 86400000 ms, that is 24 ×
     * 3600 × 1000, or one day after the start; the reply's jobid array holds this job first.
     */
    private static long newJob(String teacher, int classId) throws Exception {
        return call(teacher, "PersonalTeacher", new JSONObject().put("subcmd", "savePersonalClassJob").put("jobname", "周末作业")
                .put("classid", new JSONArray().put("" + classId)).put("textkey", new JSONArray().put(K0).put(K1))
                .put("starttime", System.currentTimeMillis()).put("endtime", System.currentTimeMillis() + 86400000L))
                .getJSONArray("jobid").getLong(0);
    }

    private static JSONArray jobs(String uid, int classId) throws Exception {
        // data is an array with one entry per class asked for; its first entry is the list of jobs
        // of classId.
        return call(uid, "GeneralAddvalue", new JSONObject().put("cmd", "classInfo").put("type", "getClassJobList")
                .put("classid", new JSONArray().put("" + classId))).getJSONArray("data").getJSONArray(0);
    }

    private static void frames() {
        // Lets 50 ms of main-looper time pass so posted work and layout can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits, letting frames pass, until cond holds. */
    private static void awaitLaidOut(java.util.function.BooleanSupplier cond) throws InterruptedException {
        await(() -> {
            // Each check idles a frame first, because child counts only change as the views are
            // laid out.
            frames();
            return cond.getAsBoolean();
        });
    }

    /** The homework list of the hub's (first and only) class row on screen. */
    private static ListView homework(ClassGradeMainActivity hub) throws Exception {
        ListView classes = hub.findViewById(R.id.class_main_list);
        // Waits for exactly one class row whose inner homework list already has an adapter.
        awaitLaidOut(() -> classes.getChildCount() == 1
                && ((ListView) classes.getChildAt(0).findViewById(R.id.class_context_list)).getAdapter() != null);
        return classes.getChildAt(0).findViewById(R.id.class_context_list);
    }

    @Test
    public void teacherCreatesAClassSharesItsNumberChangesItsBriefAndDissolvesIt() throws Exception {
        String uid = tourist().getString("userId");
        // Set before the hub starts so it opens as a teacher: the join bar must be hidden.
        SelectIdentityActivity.userStatus = 2;
        // The initiateType extra becomes the hub's title.
        ClassGradeMainActivity hub = start(ClassGradeMainActivity.class, new Intent(app(), ClassGradeMainActivity.class).putExtra("initiateType", "课后作业"));
        assertEquals("课后作业", ((TextView) hub.findViewById(R.id.class_main_title)).getText().toString());
        assertEquals(View.GONE, hub.findViewById(R.id.join_class_bar).getVisibility());
        click(hub.findViewById(R.id.create_class_btn));
        // The card is started from the Intent the create button launched.
        ClassGradeManageActivity card = start(ClassGradeManageActivity.class, next(ClassGradeManageActivity.class));
        ((EditText) card.findViewById(R.id.create_class_name)).setText("七年级一班");
        click(card.findViewById(R.id.create_class_finish));
        TextView number = card.findViewById(R.id.classId);
        // The label is 班级号： followed by digits; substring(4) skips those four prefix characters,
        // so "班级号：123456" parses as 123456.
        await(() -> number.getText().toString().matches("班级号：\\d+"));
        int id = Integer.parseInt(number.getText().toString().substring(4));

        click(card.findViewById(R.id.bottom_button));                        // 邀请学生: the share panel
        assertEquals(View.VISIBLE, card.findViewById(R.id.share_class).getVisibility());
        click(card.findViewById(R.id.btn_weixin));
        awaitToast("请升级最新版微信，该版本不支持分享");                              // no WeChat on this device
        click(card.findViewById(R.id.dialog_back));
        assertEquals(View.GONE, card.findViewById(R.id.share_class).getVisibility());

        EditText brief = card.findViewById(R.id.brief);
        brief.setText("数学兴趣小组");
        // Calling the focus listener with false as focus is lost is what saves the brief; the wait
        // then reads it back from the server's class list.
        brief.getOnFocusChangeListener().onFocusChange(brief, false);
        await(() -> {
            try {
                return "数学兴趣小组".equals(call(uid, "GeneralAddvalue", new JSONObject().put("cmd", "classInfo")
                        .put("type", "getClassList")).getJSONArray("data").getJSONObject(0).getString("brief"));
            } catch (Exception e) {
                return false;
            }
        });

        // The hub lists it; its title opens the class card in preview.
        ActivityController<ClassGradeMainActivity> again = Robolectric.buildActivity(ClassGradeMainActivity.class).setup();
        ListView classes = again.get().findViewById(R.id.class_main_list);
        await(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 1);
        View row = classes.getAdapter().getView(0, null, classes);
        assertEquals("七年级一班", ((TextView) row.findViewById(R.id.banji)).getText().toString());
        click(row.findViewById(R.id.title));
        ClassGradeManageActivity preview = start(ClassGradeManageActivity.class, next(ClassGradeManageActivity.class));
        assertEquals("班级号：" + id, ((TextView) preview.findViewById(R.id.classId)).getText().toString());
        // The preview card shows the saved brief as the hint of its brief field.
        assertEquals("数学兴趣小组", ((EditText) preview.findViewById(R.id.brief)).getHint().toString());

        // Dissolving from the card it was made on sends the new class's number.
        click(card.findViewById(R.id.quit_class));
        // Dissolving asks for confirmation in a dialog; btn_one confirms, returns to the hub and
        // leaves the teacher with no classes.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要解散班级吗？", ((TextView) confirm.findViewById(R.id.dialogText)).getText().toString());
        click(confirm.findViewById(R.id.btn_one));
        next(ClassGradeMainActivity.class);
        assertEquals(0, call(uid, "GeneralAddvalue", new JSONObject().put("cmd", "classInfo").put("type", "getClassList")).getJSONArray("data").length());
    }

    @Test
    public void teacherPublishesChosenExercisesToAChosenClassWithADeadline() throws Exception {
        String uid = tourist().getString("userId");
        SelectIdentityActivity.userStatus = 2;
        int id = newClass(uid, "八年级二班");
        ClassGradeMainActivity hub = start(ClassGradeMainActivity.class);
        ListView classes = hub.findViewById(R.id.class_main_list);
        await(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 1);
        // The row's homework button sets AndroidConfig.prepare to "releaseWork" before opening the
        // chapter list.
        click(classes.getAdapter().getView(0, null, classes).findViewById(R.id.make_class_work));
        assertEquals("releaseWork", AndroidConfig.prepare);
        PrepareLessonsActivity chapters = start(PrepareLessonsActivity.class, next(PrepareLessonsActivity.class));
        ListView points = chapters.findViewById(R.id.knowledge_prepare);
        await(() -> points.getAdapter() != null && points.getAdapter().getCount() == 1);
        // performItemClick with no view picks the first and only knowledge point, then
        // createCourseware opens its exercises.
        points.performItemClick(null, 0, 0);
        click(chapters.findViewById(R.id.createCourseware));

        PrepareLessonContextActivity exercises = start(PrepareLessonContextActivity.class, next(PrepareLessonContextActivity.class));
        RecyclerView groups = exercises.findViewById(R.id.work_context);
        // One group with three exercise rows must be laid out before rows can be clicked.
        awaitLaidOut(() -> groups.getChildCount() == 1 && ((RecyclerView) groups.getChildAt(0).findViewById(R.id.lessson_context_list)).getChildCount() == 3);
        RecyclerView first = groups.getChildAt(0).findViewById(R.id.lessson_context_list);
        // Publishing with nothing chosen is refused with a toast.
        click(exercises.findViewById(R.id.bottomBtn));
        awaitToast("尚未选择题目,请选择后重试");
        // The second row is K1, so the selection holds one key.
        first.getChildAt(1).performClick();
        awaitLaidOut(() -> ClassworkAdapter.select_classwork.size() == 1);
        click(exercises.findViewById(R.id.bottomBtn));
        Intent publish = next(ClassGradeWorkContextActivity.class);
        // The extra holds a JSON array's text, and the JSON writer escapes each slash, so the key
        // appears with \/ in place of /.
        assertEquals("[\"" + K1.replace("/", "\\/") + "\"]", publish.getStringExtra("textkey"));

        ClassGradeWorkContextActivity form = start(ClassGradeWorkContextActivity.class, publish);
        ListView targets = form.findViewById(R.id.class_list);
        await(() -> targets.getAdapter() != null && targets.getAdapter().getCount() == 1);
        // Checks run class first, then name: the toast names the missing class until a row is
        // picked, then the missing homework name.
        click(form.findViewById(R.id.bottomBtn));
        awaitToast("还未选择发布班级");
        targets.performItemClick(null, 0, 0);
        click(form.findViewById(R.id.bottomBtn));
        awaitToast("作业名字不能为空！");
        ((EditText) form.findViewById(R.id.class_work_name)).setText("全等三角形练习");
        // Taken before the deadline is chosen so the stored start time can be bounded from below.
        long before = System.currentTimeMillis();
        click(form.findViewById(R.id.deadLayout));
        // The three-day choice sets the deadline before publishing, which returns to the hub.
        click(form.findViewById(R.id.after_three_days));
        click(form.findViewById(R.id.bottomBtn));
        Intent back = next(ClassGradeMainActivity.class);
        assertEquals("全等三角形练习", back.getStringExtra("classWorkName"));

        JSONObject job = jobs(uid, id).getJSONObject(0);
        assertEquals("全等三角形练习", job.getString("jobname"));
        // One second of slack allows for clock rounding between this test and the stored start
        // time.
        assertTrue(job.getLong("starttime") >= before - 1000);
        // Three days is 3 × 24 × 3600 × 1000 = 259200000 ms between start and end.
        assertEquals(3L * 24 * 3600 * 1000, job.getLong("endtime") - job.getLong("starttime"));
        // The hub receives the same deadline the server stored.
        assertEquals(job.getLong("endtime"), back.getLongExtra("deadTime", 0));
    }

    @Test
    public void comingBackFromThePublishFormKeepsTheChosenExercises() throws Exception {
        tourist();
        SelectIdentityActivity.userStatus = 2;
        // Set by hand because this activity is built directly, not reached through the hub's
        // homework button.
        AndroidConfig.prepare = "releaseWork";
        org.scilab.forge.jlatexmath.core.AjLatexMath.init(app()); // as the hub's class rows do before
        // Built through a controller so the activity can be paused, stopped and resumed later, as
        // when the user comes back.
        ActivityController<PrepareLessonContextActivity> c = Robolectric.buildActivity(PrepareLessonContextActivity.class,
                new Intent(app(), PrepareLessonContextActivity.class).putExtra("kgnodes", "[\"axskg:math/移项\"]")).setup();
        PrepareLessonContextActivity exercises = c.get();
        RecyclerView groups = exercises.findViewById(R.id.work_context);
        awaitLaidOut(() -> groups.getChildCount() == 1 && ((RecyclerView) groups.getChildAt(0).findViewById(R.id.lessson_context_list)).getChildCount() > 1);
        ((RecyclerView) groups.getChildAt(0).findViewById(R.id.lessson_context_list)).getChildAt(1).performClick();
        awaitLaidOut(() -> ClassworkAdapter.select_classwork.size() == 1);
        click(exercises.findViewById(R.id.bottomBtn));
        next(ClassGradeWorkContextActivity.class);
        c.pause().stop().restart().resume(); // back from the publish form
        click(exercises.findViewById(R.id.bottomBtn));
        // After the return the selection is still exactly the one chosen key, neither cleared nor
        // doubled.
        assertEquals(new JSONArray().put("axskg:math/移项#1").toString(),
                next(ClassGradeWorkContextActivity.class).getStringExtra("textkey"));
    }

    @Test
    public void studentJoinsAClassSeesItsHomeworkPhotographsTheAnswersAndHandsIn() throws Exception {
        // The teacher is created through the API, and only afterwards does the current app user
        // become the student tourist.
        String teacher = newUser();
        int id = newClass(teacher, "九年级三班");
        long job = newJob(teacher, id);
        String uid = tourist().getString("userId");
        // 1 makes the hub open as a student: the create button must be hidden.
        SelectIdentityActivity.userStatus = 1;
        MainUserActivity me = start(MainUserActivity.class);
        click(me.findViewById(R.id.class_and_grade));
        // Kept as a controller so the hub can be paused and resumed after the join.
        ActivityController<ClassGradeMainActivity> hubCtl = Robolectric.buildActivity(ClassGradeMainActivity.class, next(ClassGradeMainActivity.class)).setup();
        ClassGradeMainActivity hub = hubCtl.get();
        assertEquals(View.GONE, hub.findViewById(R.id.create_class_btn).getVisibility());
        ((EditText) hub.findViewById(R.id.join_class_number)).setText("" + id);
        click(hub.findViewById(R.id.join_class_btn));
        ClassGradeManageActivity card = start(ClassGradeManageActivity.class, next(ClassGradeManageActivity.class));
        assertEquals("九年级三班", ((TextView) card.findViewById(R.id.class_name_text)).getText().toString());
        click(card.findViewById(R.id.bottom_button));                        // 申请加入: the number to the clipboard, the name card
        // Asking to join puts the class number on the clipboard and shows the name-card dialog.
        assertEquals("" + id, ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("我的班级名片", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogText)).getText().toString());

        // The hub was set up before the join; pausing and resuming it brings the joined class and
        // its job onto the screen.
        hubCtl.pause().resume();
        ListView jobs = homework(hub);
        assertEquals(1, jobs.getAdapter().getCount());
        click(jobs.getAdapter().getView(0, null, jobs));
        Intent open = next(PrepareLessonContextActivity.class);
        // Opening the job passes its id, which must match the one newJob created.
        assertEquals(job, open.getLongExtra("jobid", 0));
        PrepareLessonContextActivity work = start(PrepareLessonContextActivity.class, open);
        RecyclerView groups = work.findViewById(R.id.work_context);
        // The job holds K0 and K1, so two exercise rows are expected; the first is K0.
        awaitLaidOut(() -> groups.getChildCount() == 1 && ((RecyclerView) groups.getChildAt(0).findViewById(R.id.lessson_context_list)).getChildCount() == 2);
        View row = ((RecyclerView) groups.getChildAt(0).findViewById(R.id.lessson_context_list)).getChildAt(0);
        click(row.findViewById(R.id.student_upload));
        Intent camera = next(CameraActivity.class);
        // The camera is opened with flag "5" and the exercise's textkey, under which the picture
        // is kept.
        assertEquals("5", camera.getStringExtra("flag"));
        // What the camera and crop screens keep for this exercise.
        CameraImage.setClassworkBitmap(camera.getStringExtra("textkey"), Base64Tools.bitmapToBase64(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Handing in uploads the kept picture, toasts success and finishes the page.
        click(work.findViewById(R.id.bottomBtn));
        awaitToast("作业提交成功");
        assertTrue(work.isFinishing());
        // The server now records the job as finished, with an answer for K0, the row that was
        // photographed.
        JSONObject mine = call(uid, "PersonalStudent", new JSONObject().put("subcmd", "getPersonalJobInfo").put("jobid", job))
                .getJSONArray("result").getJSONObject(0);
        assertEquals(1, mine.getInt("finshstatus"));
        assertEquals(K0, mine.getJSONArray("answerinfo").getJSONObject(0).getString("textkey"));
    }

    @Test
    public void teacherSeesWhoHandedInAndOpensAStudentsAnswers() throws Exception {
        String uid = tourist().getString("userId");
        SelectIdentityActivity.userStatus = 2;
        int id = newClass(uid, "七年级四班");
        // done will hand in and late will not, so the grid should list one finished and one
        // unfinished student.
        String done = newUser(), late = newUser();
        join(done, id);
        join(late, id);
        long job = newJob(uid, id);
        // Handing in is simulated through the API with finshstatus 1 and an empty answer list.
        call(done, "PersonalStudent", new JSONObject().put("subcmd", "updatePersonalJobInfo").put("jobid", job)
                .put("updatefields", new JSONObject().put("finshstatus", 1).put("answerinfo", new JSONArray())));
        ClassGradeMainActivity hub = start(ClassGradeMainActivity.class);
        ListView jobs = homework(hub);
        click(jobs.getAdapter().getView(0, null, jobs));
        ClassGradeWorkInformationActivity info = start(ClassGradeWorkInformationActivity.class, next(ClassGradeWorkInformationActivity.class));
        RecyclerView grid = info.findViewById(R.id.work_recyclerview);
        // The grid has one tile per joined student, done first, each labelled finished or not.
        awaitLaidOut(() -> grid.getChildCount() == 2);
        assertEquals("已完成", ((TextView) grid.getChildAt(0).findViewById(R.id.accuracy)).getText().toString());
        assertEquals("未完成", ((TextView) grid.getChildAt(1).findViewById(R.id.accuracy)).getText().toString());
        // Tapping a student opens that student's answers in teacherStudent mode.
        click(grid.getChildAt(0));
        Intent answers = next(PrepareLessonContextActivity.class);
        assertEquals("teacherStudent", answers.getStringExtra("type"));
        assertEquals(done, answers.getStringExtra("studentuserid"));
    }

    @Test
    public void eachExerciseGroupKeepsItsOwnChoice() throws Exception {
        tourist();
        SelectIdentityActivity.userStatus = 2;
        AndroidConfig.prepare = "releaseWork";
        org.scilab.forge.jlatexmath.core.AjLatexMath.init(app()); // as the hub's class rows do before
        PrepareLessonContextActivity exercises = start(PrepareLessonContextActivity.class, new Intent(app(), PrepareLessonContextActivity.class)
                .putExtra("kgnodes", "[\"axskg:math/移项\",\"axskg:math/合并同类项\"]"));
        RecyclerView groups = exercises.findViewById(R.id.work_context);
        awaitLaidOut(() -> groups.getChildCount() == 2);
        RecyclerView first = groups.getChildAt(0).findViewById(R.id.lessson_context_list);
        RecyclerView second = groups.getChildAt(1).findViewById(R.id.lessson_context_list);
        first.getChildAt(1).performClick();
        // A frame between clicks lets the first selection settle before the second.
        frames();
        second.getChildAt(0).performClick();
        awaitLaidOut(() -> ClassworkAdapter.select_classwork.size() == 2);
        click(exercises.findViewById(R.id.bottomBtn));
        // Both choices are kept in click order, one key per group, rather than the second
        // replacing the first.
        assertEquals(new JSONArray().put("axskg:math/移项#1").put("axskg:math/合并同类项#0").toString(),
                next(ClassGradeWorkContextActivity.class).getStringExtra("textkey"));
        // not published: the next homework starts with nothing chosen
        PrepareLessonContextActivity next = start(PrepareLessonContextActivity.class, new Intent(app(), PrepareLessonContextActivity.class)
                .putExtra("kgnodes", "[\"axskg:math/移项\"]"));
        // The new page starts with nothing chosen even though the last selection was never
        // published, so it is refused with a toast.
        click(next.findViewById(R.id.bottomBtn));
        awaitToast("尚未选择题目,请选择后重试");
    }

    @Test
    public void aClassNameNeeds1To13CharactersAndAnUnknownNumberCannotBeJoined() throws Exception {
        tourist();
        SelectIdentityActivity.userStatus = 2;
        // The state extra "create" opens the card as an empty creation form.
        ClassGradeManageActivity create = start(ClassGradeManageActivity.class, new Intent(app(), ClassGradeManageActivity.class).putExtra("state", "create"));
        EditText name = create.findViewById(R.id.create_class_name);
        View finish = create.findViewById(R.id.create_class_finish);
        assertFalse(finish.isClickable());
        // Thirteen characters make the finish button clickable, while none or fourteen leave it
        // unclickable.
        name.setText("一二三四五六七八九十一二三");
        assertTrue(finish.isClickable());
        name.setText("一二三四五六七八九十一二三四");
        assertFalse(finish.isClickable());

        SelectIdentityActivity.userStatus = 1;
        ClassGradeMainActivity hub = start(ClassGradeMainActivity.class);
        click(hub.findViewById(R.id.join_class_btn));
        // An empty number is refused with a toast; 999999 is taken to be no existing class and is
        // answered as not found.
        awaitToast("请输入班级号");
        ((EditText) hub.findViewById(R.id.join_class_number)).setText("999999");
        click(hub.findViewById(R.id.join_class_btn));
        awaitToast("班级不存在");
    }
}
