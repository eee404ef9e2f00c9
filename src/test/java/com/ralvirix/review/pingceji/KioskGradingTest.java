/*
 * Drives the kiosk screens under Robolectric with the Kiosk helpers. Scanner pages are image files
 * fed into a folder, and accounts and stored exams are checked through posts to the app API.
 * tearDown calls closeAll, which destroys every screen opened and empties that folder. The tests
 * follow progress by waiting on view texts, toasts and the teacher's graded history. The QR test
 * decodes the kiosk's code with ZXing and posts a photo as a phone would; the answer-sheet tests
 * scan and store a template, then grade sheets with it.
 */
package com.ralvirix.review.pingceji;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvirix.StandIn;
import com.ralvirix.common.Base64Tools;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.review.R;
import com.ralvirix.review.pingceji.answerSheet.AnswerSheetActivity;
import com.ralvirix.review.pingceji.answerSheet.AnswerSheetStartActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.ralvirix.review.customCamera.Shots.*;
import static com.ralvirix.review.pingceji.Kiosk.*;
import static org.junit.Assert.*;

/** The kiosk's own jobs from ViewPingcejiStart: log in, scan and grade, grade a phone photo by QR, answer sheets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskGradingTest {

    @After
    public void tearDown() {
        // Screens are destroyed and leftover pages deleted so the next test starts with an empty
        // scanner folder.
        closeAll();
    }

    private static Intent intent(Class<?> cls) {
        return new Intent(app(), cls);
    }

    /** The rows of the teacher's graded-exam history kept by the stand-in. */
    private static JSONArray history(String teacher) throws Exception {
        // The reply's result array lists the teacher's graded exams, each row with examinationName
        // and studentNum.
        return post(teacher, "", "PersonalTeacher", new JSONObject().put("subcmd", "evaluationClassCorrectHistory")
                .put("teacherid", teacher)).getJSONArray("result");
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        StandIn.start();
        // "139" followed by the nano clock modulo 10^8 gives each run its own number to register.
        String phone = "139" + (System.nanoTime() % 100000000L);
        JSONObject ask = new JSONObject().put("cmd", "userInfo").put("phoneNumber", phone);
        // The code request gets a copy of ask because put changes an object in place. The register
        // call below then adds its own type and fields to the original.
        post("", "", "GeneralAddvalue", new JSONObject(ask.toString()).put("type", "getVerificationCode"));
        String code;
        // The verification code is read back from the debug endpoint as plain UTF-8 text.
        try (InputStream in = new URL(RequestAddress.urlPath + "/debug/code?phone=" + phone).openStream()) {
            code = new String(in.readAllBytes(), "UTF-8");
        }
        post("", "", "GeneralAddvalue", ask.put("type", "register").put("verifyCode", code).put("password", "pw1234"));

        ViewPingcejiStart home = open(ViewPingcejiStart.class, intent(ViewPingcejiStart.class));
        click(home.findViewById(R.id.login));
        PingCeJinLoginActivity login = open(PingCeJinLoginActivity.class, next(PingCeJinLoginActivity.class));
        click(login.findViewById(R.id.btn_login));
        // Checked without waiting, since empty fields are refused on the spot.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        click(login.findViewById(R.id.btn_login));
        await(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.password)).setText("pw1234");
        click(login.findViewById(R.id.btn_login));
        // A successful login returns to the start screen with type "user" and stores the phone
        // number in the user info.
        assertEquals("user", next(ViewPingcejiStart.class).getStringExtra("type"));
        assertEquals(phone, UserCommon.getUserInfo(app()).getString("phoneNumber"));
    }

    @Test
    public void scansAndGradesEachPage() throws Exception {
        String teacher = teacher();
        feed(4, 120, 160); // two pages of two images each: two students' papers
        click(open(ViewPingcejiStart.class, intent(ViewPingcejiStart.class)).findViewById(R.id.startprofil));
        ViewPingCeJiActivity kiosk = open(ViewPingCeJiActivity.class, next(ViewPingCeJiActivity.class));
        awaitText(kiosk, R.id.text, "已完成批改");
        assertEquals("2页", text(kiosk, R.id.pigai_num));
        assertEquals("共2页", text(kiosk, R.id.saomiao_num));
        assertNotNull(((ImageView) kiosk.findViewById(R.id.image_shijuan)).getDrawable());
        // From the first of the two pages, the first tap reaches page 2 and the second is refused
        // with the toast.
        click(kiosk.findViewById(R.id.img_right)); // page by page
        click(kiosk.findViewById(R.id.img_right));
        assertEquals("不能切换已经到最后了", ShadowToast.getTextOfLatestToast());
        click(kiosk.findViewById(R.id.btn_chakan));
        ImageView marked = ShadowDialog.getLatestDialog().findViewById(R.id.showImg);
        assertNotNull(((BitmapDrawable) marked.getDrawable()).getBitmap());
        // each page was stored as its own student's exam
        await(() -> {
            // Errors while the records are not there yet count as "not done". Done means one exam
            // row holding two students.
            try {
                return history(teacher).length() == 1 && "2".equals(history(teacher).getJSONObject(0).getString("studentNum"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void gradesAPhonePhotoSentByQrCode() throws Exception {
        teacher();
        ViewPingcejiStart home = open(ViewPingcejiStart.class, intent(ViewPingcejiStart.class));
        click(home.findViewById(R.id.btn_QRCode));
        ImageView qr = home.findViewById(R.id.img_qrcode);
        awaitShown(home, R.id.img_qrcode);
        // The QR bitmap's ARGB pixels go to ZXing. PURE_BARCODE says the image holds only the
        // code, and the decoded text is JSON carrying the kiosk's uuid and userid.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        JSONObject code = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        // the phone (CropActivity) posts its photo for that kiosk
        Bitmap photo = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888);
        // A flat-coloured 150x200 bitmap serves as the photo.
        photo.eraseColor(Color.rgb(230, 240, 250));
        String phone = "phone" + System.nanoTime();
        JSONObject upload = new JSONObject().put("cmd", "userUploadImg").put("img", Base64Tools.bitmapToBase64(photo))
                .put("uuid", code.getString("uuid")).put("userid", code.getString("userid"));
        await(() -> { // relayed once the kiosk's socket is open
            try {
                return post(phone, "", "GeneralAddvalue", upload).optInt("data") == 1;
            } catch (Exception e) {
                return false;
            }
        });
        // The relayed photo makes the start screen open the grading screen with gotoType "qrcode".
        Intent graded = next(ViewPingCeJiActivity.class);
        assertEquals("qrcode", graded.getStringExtra("gotoType"));
        ViewPingCeJiActivity kiosk = open(ViewPingCeJiActivity.class, graded);
        awaitText(kiosk, R.id.text, "已完成批改");
        // The graded photo is stored under the phone user's own history, as exactly one entry.
        await(() -> {
            try {
                return post(phone, "", "PersonalStudent", new JSONObject().put("subcmd", "evaluationHistory").put("userid", phone))
                        .getJSONArray("contextInfo").length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Creates an answer-sheet template of the given number of pages, grades two students' sheets with it
     * (noting the progress texts) and waits until the teacher's history holds both.
     */
    private static void gradeSheets(String teacher, int pages, List<String> progress) throws Exception {
        click(open(ViewPingcejiStart.class, intent(ViewPingcejiStart.class)).findViewById(R.id.btn_answerSheet));
        AnswerSheetStartActivity start = open(AnswerSheetStartActivity.class, next(AnswerSheetStartActivity.class));
        click(start.findViewById(R.id.begin_create));
        AnswerSheetActivity create = open(AnswerSheetActivity.class, next(AnswerSheetActivity.class));
        // The exam pages are scanned first. The button text then asks for the unanswered sheet,
        // and those pages make up the template.
        feed(2, 120, 160); // the exam
        click(create.findViewById(R.id.scan));
        awaitText(create, R.id.btn_text_name, "未作答答题卡扫描");
        feed(pages, 120, 160); // the blank sheet
        click(create.findViewById(R.id.scan));
        awaitShown(create, R.id.success);
        // Saving the tagging is confirmed by the toast before grading is started.
        click(create.findViewById(R.id.btn_ok_tagging));
        await(() -> "存储成功！".equals(ShadowToast.getTextOfLatestToast()));

        click(create.findViewById(R.id.btn_goto_pingce));
        AnswerSheetStartActivity again = open(AnswerSheetStartActivity.class, next(AnswerSheetStartActivity.class));
        awaitShown(again, R.id.left_view_data);
        // 2 * pages images, one sheet of that many pages per student.
        feed(2 * pages, 120, 160); // two students' sheets
        click(again.findViewById(R.id.launch_evaluation_data));
        ViewPingCeJiActivity kiosk = open(ViewPingCeJiActivity.class, next(ViewPingCeJiActivity.class));
        ((TextView) kiosk.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable s) {
                // Keeps only what follows the marker and its space; for example, a text ending in
                // "当前进度 1/4" adds "1/4".
                if (s.toString().contains("当前进度")) progress.add(s.toString().replaceAll(".*当前进度 ", ""));
            }
        });
        awaitText(kiosk, R.id.text, "已完成批改");
        await(() -> {
            try {
                // The newest history row must be this template's exam, whose name ends in 期末,
                // holding two students.
                JSONObject row = history(teacher).getJSONObject(0);
                return row.getString("examinationName").endsWith("期末") && "2".equals(row.getString("studentNum"));
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void createsAnAnswerSheetTemplateAndGradesSheetsWithIt() throws Exception {
        List<String> progress = new ArrayList<>();
        gradeSheets(teacher(), 2, progress);
        // each sheet group counts its own 4 questions (2 pages of 2)
        assertEquals(List.of("1/4", "2/4", "3/4", "4/4", "1/4", "2/4", "3/4", "4/4"), progress);
    }

    @Test
    public void everySheetOfAOnePageTemplateIsGraded() throws Exception {
        // With a one-page template each student's sheet is a single page, and the test passes once
        // both students reach the history.
        gradeSheets(teacher(), 1, new ArrayList<>());
    }

    @Test
    public void withoutPaperGoesBackToTheStartAndOffersTheLogin() throws Exception {
        StandIn.start(); // nobody logged in, nothing in the scanner
        // With nothing scanned and no login, the grading screen sends back to the start screen
        // with a rescan toast, and its login button still opens the login screen.
        ViewPingCeJiActivity kiosk = open(ViewPingCeJiActivity.class, intent(ViewPingCeJiActivity.class));
        next(ViewPingcejiStart.class);
        assertEquals("请重新放纸扫描", ShadowToast.getTextOfLatestToast());
        click(kiosk.findViewById(R.id.login));
        next(PingCeJinLoginActivity.class);
    }

    @Test
    public void anUnreadablePageAsksForARescan() throws Exception {
        teacher();
        // Pages of 10x10 cannot be read, so the screen returns to the start and asks for a rescan.
        feed(2, 10, 10);
        open(ViewPingCeJiActivity.class, intent(ViewPingCeJiActivity.class));
        next(ViewPingcejiStart.class);
        assertEquals("识别或layout解析数据为null请重新扫描", ShadowToast.getTextOfLatestToast());
    }
}
