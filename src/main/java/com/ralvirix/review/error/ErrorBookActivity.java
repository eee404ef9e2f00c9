/*
 * Shows the user's error book, a list of wrong-answer records fetched from the math app-center
 * API, and lets the user filter, select, download or delete them. Filter chips in three pop-up
 * areas only set string fields. Closing an area through the shadow or the confirm button calls
 * getErrorData, which sends the non-empty filters and rebuilds error_data, ErrorBookAdapter and
 * the row click handler on the UI thread. The bottom button and delete_manger switch between a
 * download mode and a delete mode. Both modes share delete_all, the adapter's error_manage flag
 * and index lists into error_data. Deletion posts the selected ids and restarts this screen;
 * download hands the selected rows as JSON to ErrorBookDownloadActivity.
 */
package com.ralvirix.review.error;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.review.R;
import com.ralvirix.review.coreView.ViewAssemblyWebSocket;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.solve.SolveWebSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 错题本许页面布局及逻辑操作
 */

public class ErrorBookActivity extends AppCompatActivity {

    /**
     * Reused by the camera shortcut; the download and row-click paths build their own local Intent
     * instead of this field.
     */
    private Intent intent;

    /**
     * Read once from the launching intent, with false when the extra is absent. Together with the
     * tourist check it decides whether the camera shortcut is blocked with a toast.
     */
    private boolean isCorrect;

    /**
     * Order matters here: the layout is inflated before initview looks up views, the HTTP client
     * is set up before getErrorData posts, and userId is read before the first request is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the framework restores no saved view or
        // fragment state, so a recreated screen starts from its layout defaults and fetches the
        // list again.
        super.onCreate(null);
        // This base context is shared by the tablet check, the user-info lookup, toasts, the
        // adapter and several intents created later in this class.
        context = getBaseContext();
        //隐藏虚拟导航键
        ActivityUtils.hideNavKey(getWindow());
        setContentView(R.layout.error_activity);
        // 初始化网络请求客户端
        HttpCommunication.initClient();
        // initview must run after setContentView, because every findViewById call in it depends on
        // the inflated error_activity layout.
        initview();
        // If no user info is stored, or it has no userId string, userId stays null and the first
        // request is still sent.
        try {
            JSONObject userInfo = UserCommon.getUserInfo(context);
            if (userInfo != null) {
                userId = userInfo.getString("userId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Read before the first fetch so the camera shortcut can be checked as soon as the screen
        // is interactive.
        isCorrect = getIntent().getBooleanExtra("isCorrect", false);
        // The first fetch runs with every filter field at its empty default, so the request
        // carries only cmd, userid and type.
        getErrorData();
        ActivityCollector.addActivity(this);
    }

    /**
     * Looks up every view in the layout and points all clickable ones at the single
     * onClickListener below, so one switch on view id handles every tap. It also picks header text
     * sizes by device class.
     */
    private void initview() {
        btn_one = findViewById(R.id.btn_one);
        btn_two = findViewById(R.id.btn_two);
        text_1 = findViewById(R.id.text_1);
        text_2 = findViewById(R.id.text_2);

        //适配平板模式的文字显示
        if (ActivityUtils.isTabletDevice(context)) { //平板模式
            text_1.setTextSize(28);
            text_2.setTextSize(24);
        } else { //普通手机模式
            text_1.setTextSize(22);
            text_2.setTextSize(16);
        }

        error_book_null = findViewById(R.id.error_book_null);
        bottom_button = findViewById(R.id.bottom_button);
        btn_two_text = findViewById(R.id.btn_two_text);

        label_dialog_confirm = findViewById(R.id.label_dialog_confirm);
        // The confirm button closes the label dialog and triggers a refetch; the other two ways of
        // closing that dialog do not refetch.
        label_dialog_confirm.setOnClickListener(onClickListener);

        delete_all = findViewById(R.id.delete_all);
        delete_manger = findViewById(R.id.delete_manger);
        shadow = findViewById(R.id.shadow);
        // The shadow is shown behind the mastery and time areas. Tapping it closes both areas and
        // applies their filters by fetching again.
        shadow.setOnClickListener(onClickListener);
        exit = findViewById(R.id.exit);
        exit.setOnClickListener(onClickListener);
        error_exit = findViewById(R.id.error_exit);
        error_exit.setOnClickListener(onClickListener);
        error_img = findViewById(R.id.error_img);
        error_img.setOnClickListener(onClickListener);
        btn_one.setOnClickListener(onClickListener);
        delete_all.setOnClickListener(onClickListener);
        btn_two.setOnClickListener(onClickListener);
        delete_manger.setOnClickListener(onClickListener);

        log_error_text = findViewById(R.id.log_error_text);
        mastery_area = findViewById(R.id.mastery_area);
        mastery_label_area = findViewById(R.id.mastery_label_area);
        // This label area is hidden from the start, and nothing else in this class makes it
        // visible again.
        mastery_label_area.setVisibility(View.GONE);
        time_area = findViewById(R.id.time_area);
        error_content_listview = findViewById(R.id.error_content_listview);
        question_number = findViewById(R.id.question_number);

        label_dialog = findViewById(R.id.label_dialog);
        dialog_label_other = findViewById(R.id.dialog_label_other);

        control_situation = findViewById(R.id.control_situation);
        control_situation_text = findViewById(R.id.control_situation_text);
        control_situation_img = findViewById(R.id.control_situation_img);
        log_time = findViewById(R.id.log_time);
        log_time_text = findViewById(R.id.log_time_text);
        log_time_img = findViewById(R.id.log_time_img);
        error_screen = findViewById(R.id.error_screen);
        error_screen_text = findViewById(R.id.error_screen_text);
        error_screen_img = findViewById(R.id.error_screen_img);
        control_situation.setOnClickListener(onClickListener);
        log_time.setOnClickListener(onClickListener);
        // These three header buttons open the mastery area, the time area and the label dialog.
        // Each one closes the other two panels so that only one panel is open at a time.
        error_screen.setOnClickListener(onClickListener);

        dialog_label_other.setOnClickListener(onClickListener);
        // The three mastery chips form one group. In that group, and in the time,
        // knowledge-module, error-source and error-reason groups, at most one chip is selected at
        // a time.
        mastery_screen_one = findViewById(R.id.mastery_screen_one);
        mastery_screen_one_text = findViewById(R.id.mastery_screen_one_text);
        mastery_screen_one.setOnClickListener(onClickListener);
        mastery_screen_two = findViewById(R.id.mastery_screen_two);
        mastery_screen_two_text = findViewById(R.id.mastery_screen_two_text);
        mastery_screen_two.setOnClickListener(onClickListener);
        mastery_screen_three = findViewById(R.id.mastery_screen_three);
        mastery_screen_three_text = findViewById(R.id.mastery_screen_three_text);
        mastery_screen_three.setOnClickListener(onClickListener);

        time_all = findViewById(R.id.time_all);
        time_all_text = findViewById(R.id.time_all_text);
        time_all.setOnClickListener(onClickListener);
        time_today = findViewById(R.id.time_today);
        time_today_text = findViewById(R.id.time_today_text);
        time_today.setOnClickListener(onClickListener);

        time_week = findViewById(R.id.time_week);
        time_week_text = findViewById(R.id.time_week_text);
        time_week.setOnClickListener(onClickListener);
        time_month = findViewById(R.id.time_month);
        time_month_text = findViewById(R.id.time_month_text);
        time_month.setOnClickListener(onClickListener);

        knowledgeModule_one = findViewById(R.id.knowledgeModule_one);
        knowledgeModule_one_text = findViewById(R.id.knowledgeModule_one_text);
        knowledgeModule_one.setOnClickListener(onClickListener);
        knowledgeModule_two = findViewById(R.id.knowledgeModule_two);
        knowledgeModule_two_text = findViewById(R.id.knowledgeModule_two_text);
        knowledgeModule_two.setOnClickListener(onClickListener);
        knowledgeModule_three = findViewById(R.id.knowledgeModule_three);
        knowledgeModule_three_text = findViewById(R.id.knowledgeModule_three_text);
        knowledgeModule_three.setOnClickListener(onClickListener);
        knowledgeModule_four = findViewById(R.id.knowledgeModule_four);
        knowledgeModule_four_text = findViewById(R.id.knowledgeModule_four_text);
        knowledgeModule_four.setOnClickListener(onClickListener);
        knowledgeModule_five = findViewById(R.id.knowledgeModule_five);
        knowledgeModule_five_text = findViewById(R.id.knowledgeModule_five_text);
        knowledgeModule_five.setOnClickListener(onClickListener);


        errorSource_one = findViewById(R.id.errorSource_one);
        errorSource_one_text = findViewById(R.id.errorSource_one_text);
        errorSource_one.setOnClickListener(onClickListener);
        errorSource_two = findViewById(R.id.errorSource_two);
        errorSource_two_text = findViewById(R.id.errorSource_two_text);
        errorSource_two.setOnClickListener(onClickListener);
        errorSource_three = findViewById(R.id.errorSource_three);
        errorSource_three_text = findViewById(R.id.errorSource_three_text);
        errorSource_three.setOnClickListener(onClickListener);

        errorSource_four = findViewById(R.id.errorSource_four);
        errorSource_four_text = findViewById(R.id.errorSource_four_text);
        errorSource_four.setOnClickListener(onClickListener);
        errorReason_one = findViewById(R.id.errorReason_one);
        errorReason_one_text = findViewById(R.id.errorReason_one_text);
        errorReason_one.setOnClickListener(onClickListener);
        errorReason_two = findViewById(R.id.errorReason_two);
        errorReason_two_text = findViewById(R.id.errorReason_two_text);
        errorReason_two.setOnClickListener(onClickListener);
        errorReason_three = findViewById(R.id.errorReason_three);
        errorReason_three_text = findViewById(R.id.errorReason_three_text);
        errorReason_three.setOnClickListener(onClickListener);
        errorReason_four = findViewById(R.id.errorReason_four);
        errorReason_four_text = findViewById(R.id.errorReason_four_text);
        errorReason_four.setOnClickListener(onClickListener);
        errorReason_five = findViewById(R.id.errorReason_five);
        errorReason_five_text = findViewById(R.id.errorReason_five_text);
        errorReason_five.setOnClickListener(onClickListener);

        errorReason_six = findViewById(R.id.errorReason_six);
        errorReason_six_text = findViewById(R.id.errorReason_six_text);
        errorReason_six.setOnClickListener(onClickListener);

    }

    /**
     * Returning to this screen, for example from the download page or the camera, leaves both
     * selection modes. deletelist and downloadlist are kept, so re-entering a mode shows the
     * earlier picks and their count.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        deleteIng = false;
        delete_all.setVisibility(View.GONE);
        delete_all.setSelected(false);
        downloading = false;
        // The bottom button label is reset to the download caption, because with error_manage
        // false the next press of btn_two enters download mode.
        btn_two_text.setText("下载");
        if (errorBookAdapter != null) {
            errorBookAdapter.error_manage = false;
            errorBookAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dispatches every tap by view id. Chip taps only change a filter field and the chip's look;
     * the request is sent later, when the shadow or the confirm button is tapped.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // In every chip case, tapping an unselected chip first clears its group through
                // restore, then selects the chip, colours its text blue and stores its label as
                // the filter. Tapping the selected chip again only clears the group. Example:
                // tapping knowledgeModule_two sets knowledgemodule to its label; a second tap sets
                // it back to "", so the key is left out of the next request.
                case R.id.knowledgeModule_one: //知识模块
                    if (!knowledgeModule_one.isSelected()) {
                        restore("knowledgeModule");
                        knowledgeModule_one.setSelected(true);
                        knowledgeModule_one_text.setTextColor(getColor(R.color.textblue));
                        knowledgemodule = "综合";
                    } else {
                        restore("knowledgeModule");
                    }
                    break;
                case R.id.knowledgeModule_two:
                    if (!knowledgeModule_two.isSelected()) {
                        restore("knowledgeModule");
                        knowledgeModule_two.setSelected(true);
                        knowledgeModule_two_text.setTextColor(getColor(R.color.textblue));
                        knowledgemodule = "几何";
                    } else {
                        restore("knowledgeModule");
                    }
                    break;
                case R.id.knowledgeModule_three:
                    if (!knowledgeModule_three.isSelected()) {
                        restore("knowledgeModule");
                        knowledgeModule_three.setSelected(true);
                        knowledgeModule_three_text.setTextColor(getColor(R.color.textblue));
                        knowledgemodule = "函数";
                    } else {
                        restore("knowledgeModule");
                    }
                    break;
                case R.id.knowledgeModule_four:
                    if (!knowledgeModule_four.isSelected()) {
                        restore("knowledgeModule");
                        knowledgeModule_four.setSelected(true);
                        knowledgeModule_four_text.setTextColor(getColor(R.color.textblue));
                        knowledgemodule = "统计与函数";
                    } else {

                        restore("knowledgeModule");
                    }
                    break;
                case R.id.knowledgeModule_five:
                    if (!knowledgeModule_five.isSelected()) {
                        restore("knowledgeModule");
                        knowledgeModule_five.setSelected(true);
                        knowledgeModule_five_text.setTextColor(getColor(R.color.textblue));
                        knowledgemodule = "代数";
                    } else {
                        restore("knowledgeModule");
                    }
                    break;
                // In the error-reason group, the first chip's value is the same label that
                // restore("errorReason") writes. So once the user touches any chip in this group,
                // an errorreason value is always sent, even after the chip is deselected.
                case R.id.errorReason_one://错题原因
                    if (!errorReason_one.isSelected()) {
                        restore("errorReason");
                        errorReason_one.setSelected(true);
                        errorReason_one_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "不限";
                    } else {
                        restore("errorReason");
                    }
                    break;
                case R.id.errorReason_two:
                    if (!errorReason_two.isSelected()) {
                        restore("errorReason");
                        errorReason_two.setSelected(true);
                        errorReason_two_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "概念模糊";
                    } else {
                        restore("errorReason");
                    }
                    break;
                case R.id.errorReason_three:
                    if (!errorReason_three.isSelected()) {
                        restore("errorReason");
                        errorReason_three.setSelected(true);
                        errorReason_three_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "审题不清";
                    } else {
                        restore("errorReason");
                    }
                    break;
                case R.id.errorReason_four:
                    if (!errorReason_four.isSelected()) {
                        restore("errorReason");
                        errorReason_four.setSelected(true);
                        errorReason_four_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "思路不明确";
                    } else {
                        restore("errorReason");
                    }
                    break;
                case R.id.errorReason_five:
                    if (!errorReason_five.isSelected()) {
                        restore("errorReason");
                        errorReason_five.setSelected(true);
                        errorReason_five_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "粗心大意";
                    } else {
                        restore("errorReason");
                    }
                    break;
                case R.id.errorReason_six:
                    if (!errorReason_six.isSelected()) {
                        restore("errorReason");
                        errorReason_six.setSelected(true);
                        errorReason_six_text.setTextColor(getColor(R.color.textblue));
                        errorreason = "运算错误";
                    } else {
                        restore("errorReason");
                    }
                    break;
                // Like the error-reason group, the first source chip carries a concrete label and
                // not "". Choosing it sends that label, while deselecting any source chip sends no
                // errorsource key at all.
                case R.id.errorSource_one: //错题来源
                    if (!errorSource_one.isSelected()) {
                        restore("errorSource");
                        errorSource_one.setSelected(true);
                        errorSource_one_text.setTextColor(getColor(R.color.textblue));
                        errorsource = "不限";
                    } else {
                        restore("errorSource");
                    }
                    break;
                case R.id.errorSource_two:
                    if (!errorSource_two.isSelected()) {
                        restore("errorSource");
                        errorSource_two.setSelected(true);
                        errorSource_two_text.setTextColor(getColor(R.color.textblue));
                        errorsource = "日常作业";
                    } else {
                        restore("errorSource");
                    }
                    break;
                case R.id.errorSource_three:
                    if (!errorSource_three.isSelected()) {
                        restore("errorSource");
                        errorSource_three.setSelected(true);
                        errorSource_three_text.setTextColor(getColor(R.color.textblue));
                        errorsource = "在线练习";
                    } else {
                        restore("errorSource");
                    }
                    break;
                case R.id.errorSource_four:
                    if (!errorSource_four.isSelected()) {
                        restore("errorSource");
                        errorSource_four.setSelected(true);
                        errorSource_four_text.setTextColor(getColor(R.color.textblue));
                        errorsource = "引导式学习";
                    } else {
                        restore("errorSource");
                    }
                    break;
                case R.id.mastery_screen_one://掌握情况
                    if (!mastery_screen_one.isSelected()) {
                        restore("mastery");
                        mastery_screen_one.setSelected(true);
                        mastery_screen_one_text.setTextColor(getColor(R.color.textblue));
                        mastery = "较差";
                    } else {
                        restore("mastery");
                    }
                    break;
                case R.id.mastery_screen_two:
                    if (!mastery_screen_two.isSelected()) {
                        restore("mastery");
                        mastery_screen_two.setSelected(true);
                        mastery_screen_two_text.setTextColor(getColor(R.color.textblue));
                        mastery = "一般";
                    } else {
                        restore("mastery");
                    }
                    break;
                case R.id.mastery_screen_three:
                    if (!mastery_screen_three.isSelected()) {
                        restore("mastery");
                        mastery_screen_three.setSelected(true);
                        mastery_screen_three_text.setTextColor(getColor(R.color.textblue));
                        mastery = "良好";
                    } else {
                        restore("mastery");
                    }
                    break;
                // The time chips store the plain tokens all, day, week and month, and getErrorData
                // sends the chosen one under the time key.
                case R.id.time_all://时间
                    if (!time_all.isSelected()) {
                        restore("time");
                        time_all.setSelected(true);
                        time_all_text.setTextColor(getColor(R.color.textblue));
                        time = "all";
                    } else {
                        restore("time");
                    }
                    break;
                case R.id.time_today:
                    if (!time_today.isSelected()) {
                        restore("time");
                        time_today.setSelected(true);
                        time_today_text.setTextColor(getColor(R.color.textblue));
                        time = "day";
                    } else {
                        restore("time");
                    }
                    break;
                case R.id.time_week:
                    if (!time_week.isSelected()) {
                        restore("time");
                        time_week.setSelected(true);
                        time_week_text.setTextColor(getColor(R.color.textblue));
                        time = "week";
                    } else {
                        restore("time");
                    }
                    break;
                case R.id.time_month:
                    if (!time_month.isSelected()) {
                        restore("time");
                        time_month.setSelected(true);
                        time_month_text.setTextColor(getColor(R.color.textblue));
                        time = "month";
                    } else {
                        restore("time");
                    }
                    break;
                // Closes the label dialog without fetching. Chips picked inside it keep their
                // values and take effect on the next getErrorData call, whichever path triggers
                // that call.
                case R.id.exit:
                case R.id.dialog_label_other:
                    error_screen_img.setSelected(false);
                    error_screen_text.setTextColor(getColor(R.color.textblack3));
                    label_dialog.setVisibility(View.GONE);
                    dialog_label_other.setVisibility(View.GONE);
                    break;
                // The shadow is only visible while the mastery or time area is open. Tapping it
                // closes both areas, resets both header buttons to black and refetches with the
                // current filter fields.
                case R.id.shadow:
                    mastery_area.setVisibility(View.GONE);
                    control_situation_img.setSelected(false);
                    control_situation_text.setTextColor(getColor(R.color.textblack3));
                    log_time_img.setSelected(false);
                    time_area.setVisibility(View.GONE);
                    shadow.setVisibility(View.GONE);
                    log_time_text.setTextColor(getColor(R.color.textblack3));
                    getErrorData();
                    break;
                // The selected state of the header arrow image records whether the time area is
                // open. Opening it also closes the mastery area, but the shadow stays visible
                // because both areas share it.
                case R.id.log_time:
                    if (log_time_img.isSelected()) {
                        log_time_img.setSelected(false);
                        time_area.setVisibility(View.GONE);
                        shadow.setVisibility(View.GONE);
                        log_time_text.setTextColor(getColor(R.color.textblack3));
                    } else {
                        log_time_img.setSelected(true);
                        time_area.setVisibility(View.VISIBLE);
                        shadow.setVisibility(View.VISIBLE);
                        log_time_text.setTextColor(getColor(R.color.textblue));
                        mastery_area.setVisibility(View.GONE);
                        control_situation_img.setSelected(false);
                        control_situation_text.setTextColor(getColor(R.color.textblack3));
                    }
                    break;
                // Mirror of the log_time case: the control_situation arrow's selected state tracks
                // the mastery area, and opening that area closes the time area.
                case R.id.control_situation:
                    if (control_situation_img.isSelected()) {
                        mastery_area.setVisibility(View.GONE);
                        shadow.setVisibility(View.GONE);
                        control_situation_img.setSelected(false);
                        control_situation_text.setTextColor(getColor(R.color.textblack3));
                    } else {
                        shadow.setVisibility(View.VISIBLE);

                        control_situation_img.setSelected(true);
                        mastery_area.setVisibility(View.VISIBLE);
                        control_situation_text.setTextColor(getColor(R.color.textblue));
                        log_time_img.setSelected(false);
                        time_area.setVisibility(View.GONE);
                        log_time_text.setTextColor(getColor(R.color.textblack3));
                    }
                    break;
                // Opens the camera to capture a new question unless both the isCorrect extra and
                // the tourist flag are set. Before the camera starts, it sets the shared
                // AndroidConfig values processType and enteringError. This screen finishes, so
                // coming back means a fresh instance and a new fetch.
                case R.id.error_img:
                    // 判断当前是否为游客模式并且次数达到上限
                    if (isCorrect && UserCommon.getIsTourist(context)) {
                        popupWindow("游客账号免费次数已到上限，请登录使用");
                    } else {
                        AndroidConfig.processType = "subTypeCorrect";
                        intent = new Intent(context, CameraActivity.class);
                        AndroidConfig.enteringError = true;
                        startActivity(intent);
                        finish();
                    }
                    break;
                // Does nothing until the first successful non-empty fetch has created the adapter.
                // It toggles delete mode and renames itself between the manage and cancel
                // captions. It does not clear downloading, so both flags can be true. Every
                // handler checks deleteIng first, which lets delete mode win in that case.
                case R.id.delete_manger:
                    if (errorBookAdapter != null) {
                        if (deleteIng) {
                            deleteIng = false;
                            delete_all.setVisibility(View.GONE);
                            delete_manger.setText("管理");
                            errorBookAdapter.error_manage = false;
                            btn_two_text.setText("下载");
                        } else {
                            // Entering delete mode keeps whatever deletelist already holds, so the
                            // count shown can be above zero straight away, and the rows show it.
                            delete_all.setVisibility(View.VISIBLE);
                            delete_manger.setText("取消");
                            deleteIng = true;
                            errorBookAdapter.error_manage = true;
                            errorBookAdapter.setPosition(deletelist);
                            btn_two_text.setText("删除(已选" + deletelist.size() + "题）");
                        }
                        errorBookAdapter.notifyDataSetChanged();
                    }
                    break;
                // Select-all for whichever mode is active, with delete mode checked first. The
                // list is always replaced by a new one: either empty, or filled with every index.
                // Example: with 3 rows the first tap gives [0,1,2] and a count of 3, and the next
                // tap gives an empty list and a count of 0. The image's selected state remembers
                // which of the two it did last.
                case R.id.delete_all:
                    if (deleteIng) {
                        deletelist = new ArrayList<>();
                        if (delete_all.isSelected()) {
                            delete_all.setSelected(false);
                        } else {
                            for (int i = 0; i < error_data.length(); i++) {
                                deletelist.add(i);
                            }
                            delete_all.setSelected(true);
                        }
                        btn_two_text.setText("删除(已选" + deletelist.size() + "题）");
                        errorBookAdapter.setPosition(deletelist);
                        errorBookAdapter.notifyDataSetChanged();
                    } else if (downloading) {
                        downloadlist = new ArrayList<>();
                        if (delete_all.isSelected()) {
                            delete_all.setSelected(false);
                        } else {
                            for (int i = 0; i < error_data.length(); i++) {
                                downloadlist.add(i);
                            }
                            delete_all.setSelected(true);
                        }
                        btn_two_text.setText("下载(已选" + downloadlist.size() + "题）");
                        errorBookAdapter.setPosition(downloadlist);
                        errorBookAdapter.notifyDataSetChanged();
                    }
                    break;
                // Only shows a short toast; this button has no other action.
                case R.id.btn_one:
                    Toast.makeText(context, "敬请期待", Toast.LENGTH_SHORT).show();
                    break;
                // One button with three roles, chosen by the adapter's error_manage flag and the
                // mode flags. Outside selection mode it enters download mode. In delete mode it
                // deletes the picked rows, or leaves the mode when nothing is picked. In download
                // mode it opens the download page, or leaves the mode when nothing is picked.
                case R.id.btn_two:
                    if (errorBookAdapter != null) {
                        if (errorBookAdapter.error_manage) {
                            if (deleteIng) {
                                // The manage caption is restored before the request is sent, so it
                                // shows whether or not the deletion later succeeds.
                                delete_manger.setText("管理");
                                if (deletelist.size() > 0) {
                                    deleteErrorData();
                                } else {
                                    deleteIng = false;
                                    delete_all.setVisibility(View.GONE);
                                    errorBookAdapter.error_manage = false;
                                    btn_two_text.setText("下载");
                                    errorBookAdapter.notifyDataSetChanged();
                                }
                            } else if (downloading) {
                                if (downloadlist.size() > 0) {
                                    // Rows are copied in selection order, not in list order.
                                    // Example: downloadlist [2,0] yields an array holding row 2
                                    // and then row 0. An index that error_data cannot resolve is
                                    // skipped and does not stop the loop.
                                    JSONArray array = new JSONArray();
                                    for (int i = 0; i < downloadlist.size(); i++) {
                                        try {
                                            JSONObject json = error_data.getJSONObject(downloadlist.get(i));
                                            array.put(json);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Intent intent = new Intent(context, ErrorBookDownloadActivity.class);
                                    intent.putExtra("data", array.toString());
                                    startActivity(intent);
                                    // Both lists are emptied after the download page is started,
                                    // and the adapter is given the new empty deletelist.
                                    // downloading stays true until onRestart resets it on return.
                                    downloadlist = new ArrayList<>();
                                    deletelist = new ArrayList<>();
                                    errorBookAdapter.setPosition(deletelist);
                                } else {
                                    downloading = false;
                                    delete_all.setVisibility(View.GONE);
                                    errorBookAdapter.error_manage = false;
                                    btn_two_text.setText("下载");
                                    errorBookAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            // Entering download mode reuses whatever downloadlist already holds,
                            // so the count in the label can start above zero.
                            downloading = true;
                            delete_all.setVisibility(View.VISIBLE);
                            errorBookAdapter.error_manage = true;
                            errorBookAdapter.setPosition(downloadlist);
                            btn_two_text.setText("下载(已选" + downloadlist.size() + "题）");
                            errorBookAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Closes the label dialog, resets the filter header button and fetches with the
                // filters chosen inside the dialog.
                case R.id.label_dialog_confirm:
                    label_dialog.setVisibility(View.GONE);
                    dialog_label_other.setVisibility(View.GONE);
                    error_screen_img.setSelected(false);
                    error_screen_text.setTextColor(getColor(R.color.textblack3));
                    getErrorData();
                    break;
                case R.id.error_exit:
                    finish();
                    break;
                // Only opens the dialog; a tap while it is already open does nothing. The touch
                // listener returns true for every event on the dialog, so touches inside it never
                // reach the views underneath. The mastery and time areas and the shadow are closed
                // so that only one panel is visible.
                case R.id.error_screen:
                    if (!error_screen_img.isSelected()) {
                        error_screen_img.setSelected(true);
                        error_screen_text.setTextColor(getColor(R.color.textblue));
                        label_dialog.setVisibility(View.VISIBLE);
                        label_dialog.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true; //背部不会有点击事件时间
                            }
                        });


                        dialog_label_other.setVisibility(View.VISIBLE);
                        mastery_area.setVisibility(View.GONE);
                        control_situation_img.setSelected(false);
                        control_situation_text.setTextColor(getColor(R.color.textblack3));
                        log_time_img.setSelected(false);
                        time_area.setVisibility(View.GONE);
                        shadow.setVisibility(View.GONE);
                        log_time_text.setTextColor(getColor(R.color.textblack3));

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 恢复PopWindow选中前的样式
     */
    private void restore(String rank) {//恢复原色
        switch (rank) {
            case "mastery"://掌握情况
                mastery = "";
                mastery_screen_one.setSelected(false);
                mastery_screen_two.setSelected(false);
                mastery_screen_three.setSelected(false);
                mastery_screen_one_text.setTextColor(getColor(R.color.textblack3));
                mastery_screen_two_text.setTextColor(getColor(R.color.textblack3));
                mastery_screen_three_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "time"://时间
                time = "";
                time_all.setSelected(false);
                time_today.setSelected(false);
                time_week.setSelected(false);
                time_month.setSelected(false);
                time_all_text.setTextColor(getColor(R.color.textblack3));
                time_today_text.setTextColor(getColor(R.color.textblack3));
                time_week_text.setTextColor(getColor(R.color.textblack3));
                time_month_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "errorSource"://来源
                errorsource = "";
                errorSource_one.setSelected(false);
                errorSource_two.setSelected(false);
                errorSource_three.setSelected(false);
                errorSource_four.setSelected(false);
                errorSource_one_text.setTextColor(getColor(R.color.textblack3));
                errorSource_two_text.setTextColor(getColor(R.color.textblack3));
                errorSource_three_text.setTextColor(getColor(R.color.textblack3));
                errorSource_four_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "knowledgeModule"://知识模块
                knowledgemodule = "";
                knowledgeModule_one.setSelected(false);
                knowledgeModule_two.setSelected(false);
                knowledgeModule_three.setSelected(false);
                knowledgeModule_four.setSelected(false);
                knowledgeModule_five.setSelected(false);
                knowledgeModule_one_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_two_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_three_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_four_text.setTextColor(getColor(R.color.textblack3));
                knowledgeModule_five_text.setTextColor(getColor(R.color.textblack3));
                break;
            case "errorReason"://错题原因
                errorreason = "不限";
                errorReason_one.setSelected(false);
                errorReason_two.setSelected(false);
                errorReason_three.setSelected(false);
                errorReason_four.setSelected(false);
                errorReason_five.setSelected(false);
                errorReason_six.setSelected(false);
                errorReason_one_text.setTextColor(getColor(R.color.textblack3));
                errorReason_two_text.setTextColor(getColor(R.color.textblack3));
                errorReason_three_text.setTextColor(getColor(R.color.textblack3));
                errorReason_four_text.setTextColor(getColor(R.color.textblack3));
                errorReason_five_text.setTextColor(getColor(R.color.textblack3));
                errorReason_six_text.setTextColor(getColor(R.color.textblack3));
                break;
        }
    }

    LinearLayout bottom_button;
    private RelativeLayout label_dialog_confirm;
    /**
     * Created again on every successful non-empty fetch; it stays null until then. The handlers
     * check for null before using it, except for the select-all and row-click paths, which can
     * only run once it exists.
     */
    ErrorBookAdapter errorBookAdapter;
    private RelativeLayout knowledgeModule_five, knowledgeModule_four, knowledgeModule_three, knowledgeModule_two, knowledgeModule_one;
    private TextView knowledgeModule_five_text, knowledgeModule_four_text, knowledgeModule_three_text, knowledgeModule_two_text, knowledgeModule_one_text;
    private RelativeLayout errorSource_four, errorSource_three, errorSource_two, errorSource_one;
    private TextView errorSource_four_text, errorSource_three_text, errorSource_two_text, errorSource_one_text;
    private RelativeLayout errorReason_one, errorReason_two, errorReason_three, errorReason_four, errorReason_five, errorReason_six;
    private TextView errorReason_one_text, errorReason_two_text, errorReason_three_text, errorReason_four_text, errorReason_five_text, errorReason_six_text;
    private RelativeLayout shadow;
    private RelativeLayout btn_one;
    private RelativeLayout time_all, time_today, time_week, time_month;
    private TextView time_all_text, time_today_text, time_week_text, time_month_text;
    private RelativeLayout log_error_text;
    private RelativeLayout mastery_screen_one, mastery_screen_two, mastery_screen_three;
    private TextView mastery_screen_one_text, mastery_screen_two_text, mastery_screen_three_text;
    private LinearLayout mastery_area;
    private ImageView exit;
    private LinearLayout mastery_label_area;
    private LinearLayout time_area;
    private RelativeLayout error_img, error_exit;
    TextView question_number;
    private View label_dialog;
    private RelativeLayout dialog_label_other;
    private LinearLayout log_time, error_screen;
    private ImageView log_time_img, error_screen_img;
    private TextView log_time_text, error_screen_text;
    private ImageView control_situation_img;
    private TextView control_situation_text;
    private LinearLayout control_situation;
    RelativeLayout btn_two;
    private TextView text_1, text_2;
    LinearLayout error_book_null;
    ImageView delete_all;
    TextView  delete_manger, btn_two_text;
    Context context;
    ListView error_content_listview;

    /**
     * An empty string means the filter is not sent. The click handlers store a chip label here,
     * and restore resets it.
     */
    private String mastery = "", time = "";
    private String knowledgemodule = "", errorreason = "", errorsource = "";
    /**
     * Hold positions in error_data, not record ids. They are valid only for the current
     * error_data: a successful fetch with a data key replaces both lists with empty ones at the
     * same moment it replaces the array.
     */
    List<Integer> downloadlist = new ArrayList<>();
    List<Integer> deletelist = new ArrayList<>();
    /**
     * Holds only rows that carry a usable imgPath, so its positions match the ListView rows that
     * were built from it.
     */
    JSONArray error_data = new JSONArray();
    /**
     * The two selection modes. Each one is set together with the adapter's error_manage flag, and
     * when both are true, deleteIng is checked first by every handler.
     */
    Boolean deleteIng = false, downloading = false;
    private String userId;

    private void loadHlist(JSONArray hlist) {
    }

    /**
     * 删除错题列表
     */
    private void deleteErrorData() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < deletelist.size(); i++) {
                JSONObject object1 = error_data.getJSONObject(deletelist.get(i));
                if (object1.has("id")) {
                    array.put(object1.getString("id"));
                }
            }
            // The body has the form cmd wrongBook, type delete and idslist, an array of id
            // strings. Unlike the list request, it carries no userid.
            json.put("cmd", "wrongBook");
            json.put("idslist", array);
            json.put("type", "delete");
            // The command is wrapped in the message envelope from MathMsgHeadUtils and sent to the
            // same endpoint that the list request uses.
            HttpCommunication.postBody("/app/mathAppCenterApi",
                    MathMsgHeadUtils.createAppMsg("",
                            "",
                            "GeneralAddvalue",
                            "",
                            json).toString(),
                    new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e("onFailure: ", "失败");
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // The response body is read once, as a whole string, before it is
                            // parsed.
                            String responseData = response.body().string();
                            try {
                                JSONObject object = new JSONObject(responseData);
                                // Only a resultcode of "200" counts as success. Any other value is
                                // logged, and delete mode with its selections stays as it was.
                                if (object.has("resultcode") && "200".equals(object.getString("resultcode"))) {
                                    deletelist = new ArrayList<>();
                                    deleteIng = false;
                                    runOnUiThread(() -> {
                                        delete_manger.setText("删除");
                                        errorBookAdapter.notifyDataSetChanged();
                                    });

                                    // The screen is refreshed by replacing itself with a new
                                    // instance, with transitions turned off by passing 0, 0. The
                                    // new instance fetches the list in onCreate. Its intent has no
                                    // extras, so its isCorrect reads false.
                                    finish();
                                    Intent intent = new Intent(ErrorBookActivity.this.context, ErrorBookActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(0, 0);
                                } else {
                                    Log.e("CrashHandler", "onResponse: 删除错题本列表数据失败" + object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取错题本列表
     */
    private void getErrorData() {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", "wrongBook");
            // With org.json on Android, putting a null value removes the key. So if no userId was
            // found, the request is sent without a userid entry.
            json.put("userid", userId);
            json.put("type", "getList");
            // Each filter is added only when its field is non-empty. Example: with only the week
            // chip chosen and the reason group never touched, the body holds cmd, userid, type and
            // time=week. Once a reason chip has been toggled off, errorreason is sent as well.
            if (!"".equals(mastery)) {
                json.put("mastery", mastery);
            }
            if (!"".equals(knowledgemodule)) {
                json.put("knowledgemodule", knowledgemodule);
            }
            if (!"".equals(errorsource)) {
                json.put("errorsource", errorsource);
            }
            if (!"".equals(errorreason)) {
                json.put("errorreason", errorreason);
            }
            if (!"".equals(time)) {
                json.put("time", time);
            }
            HttpCommunication.postBody("/app/mathAppCenterApi",
                    MathMsgHeadUtils.createAppMsg("",
                            "",
                            "GeneralAddvalue",
                            "",
                            json).toString(),
                    new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            // A transport failure is only logged; the list and all views keep
                            // their current state.
                            Log.e("onFailure: ", "失败");
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            String responseData = response.body().string();
                            try {
                                JSONObject object = new JSONObject(responseData);
                                // error_data is replaced on the UI thread, and a response with
                                // any other resultcode also leaves the local list empty. When
                                // content has no data key, the list is left as it was and none of
                                // the view updates below run.
                                JSONArray rows = new JSONArray();
                                if (object.has("resultcode") && "200".equals(object.getString("resultcode"))) {
                                    // If a 200 response has no content object, getJSONObject
                                    // throws and the catch below only prints the trace, so nothing
                                    // is updated.
                                    JSONObject content = object.getJSONObject("content");
                                    if (content.has("data")) {
                                        JSONArray data = content.getJSONArray("data");
                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject json = data.getJSONObject(i);
                                            // Rows are kept only when imgPath is present and is
                                            // not the text "null", which is also what getString
                                            // returns for a JSON null. Example: 5 rows from the
                                            // server, two of them without an image, give 3 rows
                                            // and a count of 3.
                                            if (json.has("imgPath") && !"null".equals(json.getString("imgPath"))) {
                                                rows.put(json);
                                            }
                                        }
                                        // The new array and the cleared selections are published
                                        // together on the UI thread, so the adapter, the
                                        // select-all loops and the row clicks never see positions
                                        // from an older list.
                                        runOnUiThread(() -> {
                                            error_data = rows;
                                            deletelist = new ArrayList<>();
                                            downloadlist = new ArrayList<>();
                                            if (error_data.length() > 0) {
                                                error_book_null.setVisibility(View.GONE);
                                                bottom_button.setVisibility(View.VISIBLE);
                                                delete_manger.setVisibility(View.VISIBLE);
                                                btn_two.setVisibility(View.VISIBLE);
                                                error_content_listview.setVisibility(View.VISIBLE);
                                                question_number.setText("共" + error_data.length() + "题");
                                                // A new adapter and a new click listener are created
                                                // on every fetch. Nothing carries over from the
                                                // previous adapter, including its error_manage flag,
                                                // while the deleteIng and downloading flags are left
                                                // as they were.
                                                errorBookAdapter = new ErrorBookAdapter(context, error_data, "errorBook");
                                                error_content_listview.setAdapter(errorBookAdapter);

                                                /**
                                                 * 错题列表的点击事件
                                                 */
                                                error_content_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                    @Override
                                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                        // Any single-row toggle clears the select-all
                                                        // indicator, because the selection may no longer
                                                        // cover every row.
                                                        delete_all.setSelected(false);
                                                        if (errorBookAdapter.error_manage) {
                                                            if (deleteIng) {
                                                                // In either mode, a tap adds the position if it is
                                                                // absent and removes it if present, and then the
                                                                // count in the bottom label is refreshed. Example:
                                                                // deletelist [0,2] and a tap on row 2 leaves [0] and
                                                                // a count of 1.
                                                                if (deletelist.contains(position)) {
                                                                    for (int i = 0; i < deletelist.size(); i++) {
                                                                        if (position == deletelist.get(i)) {
                                                                            deletelist.remove(i);
                                                                        }
                                                                    }
                                                                } else {
                                                                    deletelist.add(position);
                                                                }
                                                                errorBookAdapter.setPosition(deletelist);
                                                                btn_two_text.setText("删除(已选" + deletelist.size() + "题）");
                                                            } else {
                                                                if (downloading) {
                                                                    if (downloadlist.contains(position)) {
                                                                        for (int i = 0; i < downloadlist.size(); i++) {
                                                                            if (position == downloadlist.get(i)) {
                                                                                downloadlist.remove(i);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        downloadlist.add(position);
                                                                    }
                                                                    errorBookAdapter.setPosition(downloadlist);
                                                                    btn_two_text.setText("下载(已选" + downloadlist.size() + "题）");
                                                                }
                                                            }
                                                            errorBookAdapter.notifyDataSetChanged();
                                                        } else {
                                                            try {
                                                                Intent intent = null;
                                                                JSONObject  jsonObject = error_data.getJSONObject(position);
                                                                // Chooses the viewer from subTypeCmd. Correct or
                                                                // Analysis opens ViewAssemblyWebSocket, Solve opens
                                                                // SolveWebSocket, and a row without the key also
                                                                // opens ViewAssemblyWebSocket. Any other value
                                                                // leaves intent null, and the tap does nothing.
                                                                if(jsonObject.has("subTypeCmd")){
                                                                    if("subTypeCorrect".equals(jsonObject.getString("subTypeCmd")) || "subTypeAnalysis".equals(jsonObject.getString("subTypeCmd"))){
                                                                        // An existing instance of the target viewer is
                                                                        // finished through its static reference before a new
                                                                        // one is started.
                                                                        if (ViewAssemblyWebSocket.viewactivity != null) {
                                                                            ViewAssemblyWebSocket.viewactivity.finish();
                                                                        }
                                                                        intent = new Intent(getApplicationContext(), ViewAssemblyWebSocket.class);
                                                                    }else if("subTypeSolve".equals(jsonObject.getString("subTypeCmd"))){
                                                                        if (SolveWebSocket.solveactivity != null) {
                                                                            SolveWebSocket.solveactivity.finish();
                                                                        }
                                                                        intent = new Intent(getApplicationContext(), SolveWebSocket.class);
                                                                    }
                                                                }else{
                                                                    intent = new Intent(getApplicationContext(), ViewAssemblyWebSocket.class);
                                                                }
                                                                if (intent == null) {
                                                                    return;
                                                                }
                                                                // Every one of these keys must exist on the row. If
                                                                // any is missing, getString throws, the catch prints
                                                                // the trace, and neither startActivity nor finish
                                                                // runs. imgPath is passed twice, under imagePath and
                                                                // under imgPath.
                                                                intent.putExtra("imagePath", error_data.getJSONObject(position).getString("imgPath"));
                                                                intent.putExtra("suitesessionid", error_data.getJSONObject(position).getString("suiteSessionId"));
                                                                intent.putExtra("sectionindex", error_data.getJSONObject(position).getString("sectionIndex"));
                                                                intent.putExtra("imgPath", error_data.getJSONObject(position).getString("imgPath"));
                                                                intent.putExtra("id", error_data.getJSONObject(position).getString("id"));
                                                                // Marks the launch as coming from the error book.
                                                                // This screen then finishes, so coming back creates
                                                                // a new instance and a new fetch.
                                                                intent.putExtra("mark", "errorbook");
                                                                startActivity(intent);
                                                                finish();
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                });

                                            } else {
                                                // An empty filtered result hides the list, the
                                                // bottom buttons and the manage button, and shows
                                                // the empty-book view with a count of zero.
                                                error_book_null.setVisibility(View.VISIBLE);
                                                bottom_button.setVisibility(View.GONE);
                                                delete_manger.setVisibility(View.GONE);
                                                btn_two.setVisibility(View.GONE);
                                                question_number.setText("共0题");
                                                delete_manger.setVisibility(View.GONE);
                                                error_content_listview.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } else {
                                    // A result code other than 200 shows the same empty state.
                                    // error_data becomes an empty array, but deletelist and
                                    // downloadlist are left unchanged here.
                                    runOnUiThread(() -> {
                                        error_data = rows;
                                        error_book_null.setVisibility(View.VISIBLE);
                                        bottom_button.setVisibility(View.GONE);
                                        delete_manger.setVisibility(View.GONE);
                                        btn_two.setVisibility(View.GONE);
                                        question_number.setText("共0题");
                                        delete_manger.setVisibility(View.GONE);
                                        error_content_listview.setVisibility(View.GONE);
                                    });
                                    Log.e("CrashHandler", "onResponse: 获取错题本列表数据失败" + object);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private List<String> sessionid = new ArrayList<>();

    /**
     * Posts the toast through runOnUiThread, so it also works when called from a background
     * thread, such as an HTTP callback.
     */
    public void popupWindow(String msg) {
        runOnUiThread(() -> Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show());
    }

}
