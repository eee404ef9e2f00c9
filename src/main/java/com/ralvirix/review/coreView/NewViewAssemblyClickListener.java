/*
 * Dispatches clicks on the correction screen's views by view id, reading and writing fields of the
 * assembly activity. Before the switch, the clicked question's section number is resolved from the
 * current position. Re-correction and re-photographing are gated by a tourist quota. The four
 * label groups (mastery, knowledge module, error reason, error source) act as single-choice
 * toggles that store the chosen label text. Confirming the label dialog adds the question to the
 * error book on a worker thread, records the returned id in adderrorList for later deletion, and
 * shows the error-book entry until HideGotoErrorThread hides it three seconds later.
 */
package com.ralvirix.review.coreView;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.Validator;
import com.ralvirix.review.R;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.guide.GuideStudyActivity;

import org.json.JSONException;

/**
 * Holds no state of its own; every read and write goes to the shared assembly instance.
 */
class NewViewAssemblyClickListener implements View.OnClickListener{
    final NewViewAssemblyWebSocket assembly;

    NewViewAssemblyClickListener(final NewViewAssemblyWebSocket assembly) {
        this.assembly = assembly;
    }

    public void onClick(View view) {
        int qNum;
        int id = view.getId();
        // When thisPage is non-empty, question_number is a position into it and qNum is the
        // section number stored there. For example, with thisPage [3, 5, 7] and question_number 2,
        // qNum is 7. Otherwise the two are equal.
        if (assembly.thisPage!=null&&assembly.thisPage.size() > 0) {
            qNum = assembly.thisPage.get(assembly.question_number);
        } else {
            qNum = assembly.question_number;
        }
        switch (id) {
            case R.id.lastBtn_one:
                // Non-tourists always pass. A tourist passes only when touristNum is at least 2,
                // so touristNum 1 shows the popup instead.
                if ((!UserCommon.getIsTourist(assembly.context))||assembly.touristNum - 1 > 0) {
                    // The label's current text selects the action. The first text sets
                    // correctAgain false, the next two set it true, and all three set
                    // correctAgain2 true before calling correctExercise.
                    if ("再次批改".equals(assembly.white_frame_text.getText())) {
                        assembly.correctAgain = false;
                        assembly.correctAgain2 = true;
                        assembly.correctExercise();
                    } else if ("详细批改".equals(assembly.white_frame_text.getText()) | "答案批改".equals(assembly.white_frame_text.getText())) {
                        assembly.correctAgain = true;
                        assembly.correctAgain2 = true;
                        assembly.correctExercise();
                    } else if ("错题深入学".equals(assembly.white_frame_text.getText())) {
                        try {
                            // stemProcedureJson is read by position, while the crop is read from
                            // cutimagepath under qNum. A missing crop throws JSONException before
                            // startActivity, so nothing opens.
                            if (!assembly.stemProcedureJson.isNull(assembly.question_number)){
                                String procedures = assembly.stemProcedureJson.getJSONObject(assembly.question_number).toString();
                                Intent intent = new Intent(assembly.context, GuideStudyActivity.class);
                                intent.putExtra("produces", procedures);
                                // The image is passed through a static field of
                                // GuideStudyActivity, set before the activity starts.
                                GuideStudyActivity.imageView = assembly.cutimagepath.getString(String.valueOf(qNum));
                                assembly.startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else {
                    assembly.popupWindow("体验次数用完，请登录后获取次数");
                }
                break;
            case R.id.lastBtn_two:
            // Both ids share the same tourist check and go to gotoPhoto.
            case R.id.again_photo:
                if ((!UserCommon.getIsTourist(assembly.context))||assembly.touristNum - 1 > 0) {
                    assembly.gotoPhoto();
                }else {
                    assembly.popupWindow("体验次数用完，请登录后获取次数");
                }
                break;
            case R.id.control_btn://保存信息
                // The empty-field check runs before ID-card validation, so an empty number shows
                // the empty-field popup, not the format popup.
                if ("".equals(assembly.name.getText().toString())||"".equals(assembly.identity_card.getText().toString())) {
                    assembly.popupWindow("用户名或身份证号为空");
                }else {
                    if (Validator.isIDCard(assembly.identity_card.getText().toString())) {
                        assembly.processDialog.setVisibility(View.GONE);
                        // The control flag is set both persistently through UserCommon and in the
                        // static AndroidConfig.control.
                        UserCommon.setControl(assembly.context,true);
                        AndroidConfig.control = true;
                        try {
                            // The process view is refreshed only when arrow_3 is visible. An empty
                            // thisProcessJson shows the no-data state. Otherwise both JSON objects
                            // are read under question_number as a string, and a missing key throws
                            // and is caught below.
                            if (assembly.arrow_3.getVisibility() == View.VISIBLE) {
                                if (assembly.thisProcessJson.length()>0){
                                    assembly.processView.initProcess(assembly.thisProcessJson.getJSONObject(String.valueOf(assembly.question_number)));
                                    assembly.processView.loadErrorCause(assembly.thisAppJson.getJSONObject(String.valueOf(assembly.question_number)));
                                }else {
                                    assembly.processView.NullData(true);
                                }
                                assembly.processView1.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }else {
                        assembly.popupWindow("身份证号格式错误");
                    }
                }
                break;
            case R.id.mastery_one:
                // Each option in the four groups follows this pattern. Clicking an unselected
                // option calls restore for its group, selects the option, colors its text textblue
                // and stores its label. Clicking the selected option only calls restore for the
                // group, which leaves it deselected.
                if (!assembly.mastery_one.isSelected()){
                    assembly.restore("mastery");
                    assembly.mastery_one.setSelected(true);
                    assembly.mastery_one_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.mastery = "较差";
                }else {
                    assembly.restore("mastery");
                }
                break;
            case R.id.mastery_two:
                if (!assembly.mastery_two.isSelected()){
                    assembly.restore("mastery");
                    assembly.mastery_two.setSelected(true);
                    assembly.mastery_two_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.mastery = "一般";
                }else {
                    assembly.restore("mastery");
                }
                break;
            case R.id.mastery_three:
                if (!assembly.mastery_three.isSelected()){
                    assembly.restore("mastery");
                    assembly.mastery_three.setSelected(true);
                    assembly.mastery_three_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.mastery = "良好";
                }else {
                    assembly.restore("mastery");
                }
                break;
            case R.id.knowledgeModule_one:
                // Knowledge-module options store their label in knowledgemodule.
                if (!assembly.knowledgeModule_one.isSelected()){
                    assembly.restore("knowledgeModule");
                    assembly.knowledgeModule_one.setSelected(true);
                    assembly.knowledgeModule_one_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.knowledgemodule = "综合";
                }else {
                    assembly.restore("knowledgeModule");
                }
                break;
            case R.id.knowledgeModule_two:
                if (!assembly.knowledgeModule_two.isSelected()){
                    assembly.restore("knowledgeModule");
                    assembly.knowledgeModule_two.setSelected(true);
                    assembly.knowledgeModule_two_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.knowledgemodule = "几何";
                }else {
                    assembly.restore("knowledgeModule");
                }
                break;
            case R.id.knowledgeModule_three:
                if (!assembly.knowledgeModule_three.isSelected()){
                    assembly.restore("knowledgeModule");
                    assembly.knowledgeModule_three.setSelected(true);
                    assembly.knowledgeModule_three_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.knowledgemodule = "函数";
                }else {
                    assembly.restore("knowledgeModule");
                }
                break;
            case R.id.knowledgeModule_four:
                if (!assembly.knowledgeModule_four.isSelected()){
                    assembly.restore("knowledgeModule");
                    assembly.knowledgeModule_four.setSelected(true);
                    assembly.knowledgeModule_four_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.knowledgemodule = "统计与函数";
                }else {
                    assembly.restore("knowledgeModule");
                }
                break;
            case R.id.knowledgeModule_five:
                if (!assembly.knowledgeModule_five.isSelected()){
                    assembly.restore("knowledgeModule");
                    assembly.knowledgeModule_five.setSelected(true);
                    assembly.knowledgeModule_five_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.knowledgemodule = "代数";
                }else {
                    assembly.restore("knowledgeModule");
                }
                break;
            case R.id.errorReason_one:
                // Error-reason options store their label in errorreason.
                if (!assembly.errorReason_one.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_one.setSelected(true);
                    assembly.errorReason_one_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "不限";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorReason_two:
                if (!assembly.errorReason_two.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_two.setSelected(true);
                    assembly.errorReason_two_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "概念模糊";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorReason_three:
                if (!assembly.errorReason_three.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_three.setSelected(true);
                    assembly.errorReason_three_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "审题不清";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorReason_four:
                if (!assembly.errorReason_four.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_four.setSelected(true);
                    assembly.errorReason_four_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "思路不明确";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorReason_five:
                if (!assembly.errorReason_five.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_five.setSelected(true);
                    assembly.errorReason_five_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "粗心大意";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorReason_six:
                if (!assembly.errorReason_six.isSelected()){
                    assembly.restore("errorReason");
                    assembly.errorReason_six.setSelected(true);
                    assembly.errorReason_six_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorreason = "运算错误";
                }else {
                    assembly.restore("errorReason");
                }
                break;
            case R.id.errorSource_one:
                // Error-source options store their label in errorsource.
                if (!assembly.errorSource_one.isSelected()){
                    assembly.restore("errorSource");
                    assembly.errorSource_one.setSelected(true);
                    assembly.errorSource_one_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorsource = "不限";
                }else {
                    assembly.restore("errorSource");
                }
                break;
            case R.id.errorSource_two:
                if (!assembly.errorSource_two.isSelected()){
                    assembly.restore("errorSource");
                    assembly.errorSource_two.setSelected(true);
                    assembly.errorSource_two_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorsource = "日常作业";
                }else {
                    assembly.restore("errorSource");
                }
                break;
            case R.id.errorSource_three:
                if (!assembly.errorSource_three.isSelected()){
                    assembly.restore("errorSource");
                    assembly.errorSource_three.setSelected(true);
                    assembly.errorSource_three_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorsource = "在线练习";
                }else {
                    assembly.restore("errorSource");
                }
                break;
            case R.id.errorSource_four:
                if (!assembly.errorSource_four.isSelected()){
                    assembly.restore("errorSource");
                    assembly.errorSource_four.setSelected(true);
                    assembly.errorSource_four_text.setTextColor(assembly.getColor(R.color.textblue));
                    assembly.errorsource = "引导式学习";
                }else {
                    assembly.restore("errorSource");
                }
                break;
            // Both the exit button and the backdrop close the label dialog and its backdrop
            // together.
            case R.id.exit:
            case R.id.dialog_label_other:
                assembly.label_dialog.setVisibility(View.GONE);
                assembly.dialog_label_other.setVisibility(View.GONE);
                break;
            case R.id.label_dialog_confirm:
                // isFastClick debounces repeated taps, so a double tap does not add the same
                // question twice.
                if (!ActivityUtils.isFastClick()) {
                    new Thread(() -> {
                        String isSuccess = "";
                        int qNum1 = qNum;
                        try {
                            // Both branches look up the crop under the same section number that
                            // qNum holds.
                            if (assembly.thisPage!=null&&assembly.thisPage.size() > 0) {
                                isSuccess = assembly.viewMethod.addErrorData(assembly.sessionid,assembly. userId, qNum1, assembly.cutimagepath.getString(String.valueOf(assembly.thisPage.get(assembly.question_number))), assembly.mastery, assembly.knowledgemodule, assembly.errorsource, assembly.errorreason);
                            } else {
                                isSuccess = assembly.viewMethod.addErrorData(assembly.sessionid,assembly. userId, qNum1, assembly.cutimagepath.getString(String.valueOf(assembly.question_number)), assembly.mastery, assembly.knowledgemodule, assembly.errorsource, assembly.errorreason);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Resetting to empty on a JSON error routes this attempt to the
                            // failure popup below.
                            isSuccess = "";
                        }
                        // Any non-empty return counts as success. It is kept in adderrorList so
                        // the error_book toggle can delete it later.
                        if (!"".equals(isSuccess)) {
                            assembly.adderrorList.put(isSuccess);
                            assembly.runOnUiThread(() -> {
                                if (!assembly.error_book.isSelected()) {
                                    assembly.error_book.setSelected(true);
                                    assembly.gotoError.setVisibility(View.VISIBLE);
                                }
                                // Marks the question at question_number on the current page as
                                // added.
                                assembly.errorStore.get(assembly.page_number).put(assembly.question_number,"添加成功");
                                assembly.dialog_label_other.setVisibility(View.GONE);
                                assembly.label_dialog.setVisibility(View.GONE);
                            });
                            // Inside the lambda, this refers to the enclosing click listener. Each
                            // successful add starts a new thread and replaces the mThread
                            // reference.
                            assembly.mThread = new HideGotoErrorThread(this);
                            assembly.mThread.start();
                        }else {
                            assembly.popupWindow("加入失败，请稍后再试");
                        }
                    }).start();
                }
                break;
            case R.id.error_book:
                if (!ActivityUtils.isFastClick()) {
                    // A selected error_book means items were added in this session: tapping it
                    // deletes every id in adderrorList. An unselected error_book opens the label
                    // dialog instead.
                    if (assembly.error_book.isSelected()) {
                        new Thread(() -> {
                            String result = assembly.viewMethod.deleteErrorData(assembly.userId,assembly. adderrorList);
                            if ("删除成功".equals(result)){
                                // The popup appears only for the success text, and the selection
                                // and adderrorList are cleared only then.
                                assembly.popupWindow(result);
                                // Removes index 0 repeatedly until the array is empty.
                                while (assembly.adderrorList.length() > 0) {
                                    assembly.adderrorList.remove(0);
                                }
                                assembly.runOnUiThread(() -> assembly.error_book.setSelected(false));
                            }
                        }).start();
                    } else {
                        assembly.label_dialog.setVisibility(View.VISIBLE);
                        // A new touch listener is installed each time the dialog opens.
                        assembly.label_dialog.setOnTouchListener(new LabelTouchEater(this));
                        assembly.dialog_label_other.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.back:
                assembly.showBackDialog();
                break;
            case R.id.gotoError:
                Intent intent = new Intent(assembly.context, ErrorBookActivity.class);
                // isCorrect uses the same tourist rule as the correction buttons.
                intent.putExtra("isCorrect",(assembly.touristNum - 1 > 0)||!UserCommon.getIsTourist(assembly.context));
                assembly.startActivity(intent);
                break;
            case R.id.more_question_title:
                assembly.more_correct_dialog.setVisibility(View.VISIBLE);
                // Points the adapter at the current page before the list is redrawn.
                assembly.recyclerViewAdapter.setPosition(assembly.page_number);
                assembly.recyclerViewAdapter.notifyDataSetChanged();
                break;
            case R.id.more_correct_back:
                assembly.more_correct_dialog.setVisibility(View.GONE);
                break;
            case R.id.warning:
                // Back stays disabled while the warning dialog is open and is re-enabled only by
                // warnback.
                assembly.back.setEnabled(false);
                assembly.warndialog.setVisibility(View.VISIBLE);
                assembly.allappjson_text.setText(assembly.warning_text);
                break;
            case R.id.warnback:
                assembly.back.setEnabled(true);
                assembly.warndialog.setVisibility(View.GONE);
                break;
            case R.id.allappjson_text:
                //复制文本到剪贴板
                assembly.cm.setText(assembly.allappjson_text.getText());
                assembly.popupWindow("复制成功");
                break;
        }
    }

    /**
     * Consumes every touch on the label dialog; the listener field is not read in onTouch.
     */
    static class LabelTouchEater implements View.OnTouchListener {
        final NewViewAssemblyClickListener listener;

        LabelTouchEater(final NewViewAssemblyClickListener listener) {
            this.listener = listener;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // 拦截触摸事件，避免穿透到弹窗下方
            return true;
        }
    }

    /**
     * Sleeps three seconds on its own thread, then hides gotoError on the UI thread.
     */
    static class HideGotoErrorThread extends Thread {
        final NewViewAssemblyClickListener listener;

        HideGotoErrorThread(final NewViewAssemblyClickListener listener) {
            this.listener = listener;
        }



        public void run() {
            // Built without a Runnable, so Thread.run does nothing here.
            super.run();
            try {
                // 3秒后隐藏错题本入口
                sleep(3000);
                // Hides gotoError whether or not it was shown again in the meantime; an interrupt
                // skips the hide and is only printed.
                listener.assembly.runOnUiThread(() -> listener.assembly.gotoError.setVisibility(View.GONE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
