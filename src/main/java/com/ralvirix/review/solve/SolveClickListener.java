/*
 * Handles taps on the solve screen by switching on the clicked view's id and acting on the fields
 * and methods of the SolveWebSocket it was built with, which holds all the shared state. Taps on
 * the label options set the mastery, knowledgemodule, errorsource and errorreason strings in that
 * object. A later confirm tap passes them to viewMethod.addErrorData on a background thread and
 * keeps each non-empty reply in adderrorList. A second tap on error_book hands that list to
 * deleteErrorData. The title_1 and title_3 tabs switch between the identify and process views,
 * showing a loading GIF until the per-question maps have an entry. Server calls run off the UI
 * thread, and view changes are posted back through runOnUiThread.
 */
package com.ralvirix.review.solve;

import android.content.Intent;
import android.view.View;
import android.view.MotionEvent;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.Validator;
import com.ralvirix.review.R;
import com.ralvirix.review.error.ErrorBookActivity;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

/**
 * Keeps no state of its own beyond solveWebSocket. Every case reads and writes that object's
 * fields directly, so any change to what those fields mean also changes this listener's behaviour.
 */
class SolveClickListener implements View.OnClickListener {
    /**
     * The screen every case works on. The nested LabelTouchEater and HideGotoErrorThread reach it
     * through their own listener field.
     */
    final SolveWebSocket solveWebSocket;
    
    SolveClickListener(final SolveWebSocket solveWebSocket) {
        this.solveWebSocket = solveWebSocket;
    }
    
    /**
     * Ids not listed fall to default and do nothing. A case that ends in return acts the same as
     * one that ends in break, because nothing follows the switch.
     */
    public void onClick(final View view) {
        switch (view.getId()) {
            default: {
                break;
            }

            // Copies the text now shown in allappjson_text to the clipboard held in cm, then shows
            // a popup confirming the copy.
            case R.id.allappjson_text: {
                this.solveWebSocket.cm.setText(this.solveWebSocket.allappjson_text.getText());
                this.solveWebSocket.popupWindow("复制成功");
                break;

            } case R.id.warning: {
                // Back is disabled while the warning dialog is open and warnback enables it again.
                // Putting warning_text into allappjson_text means a later tap on that text copies
                // the warning.
                this.solveWebSocket.back.setEnabled(false);
                this.solveWebSocket.warndialog.setVisibility(View.VISIBLE);
                this.solveWebSocket.allappjson_text.setText(this.solveWebSocket.warning_text);
                break;

            } case R.id.warnback: {
                this.solveWebSocket.back.setEnabled(true);
                this.solveWebSocket.warndialog.setVisibility(View.GONE);
                break;

            } case R.id.again_photo: {
                // Tourists are stopped when touristNum - 1 <= 0. For example, touristNum 1 gives 0
                // and blocks the tap, while touristNum 2 gives 1 and lets it through. A user who
                // is not a tourist is never stopped here.
                if (this.solveWebSocket.touristNum - 1 <= 0 && UserCommon.getIsTourist(this.solveWebSocket.context)) {
                    this.solveWebSocket.popupWindow("体验次数用完，请登录后获取次数");
                    return;
                }
                // The button's label chooses the action. When it reads 再次解题, correctAgain2 is set
                // and the exercise is corrected again. Any other label opens the photo step.
                if ("再次解题".equals(this.solveWebSocket.lastbtn_text.getText())) {
                    this.solveWebSocket.correctAgain2 = true;
                    this.solveWebSocket.correctExercise();
                    return;
                }
                this.solveWebSocket.gotoPhoto();
                break;

            } case R.id.back: {
                this.solveWebSocket.showBackDialog();
                break;

            } case R.id.control_btn: {
                // Both fields must be non-empty, and the ID number must pass Validator.isIDCard,
                // before the procedure is unlocked. Each failure shows its own popup and returns
                // with processDialog still visible.
                if ("".equals(this.solveWebSocket.name.getText().toString()) || "".equals(this.solveWebSocket.identity_card.getText().toString())) {
                    this.solveWebSocket.popupWindow("用户名或身份证号为空");
                    return;
                }
                if (!Validator.isIDCard(this.solveWebSocket.identity_card.getText().toString())) {
                    this.solveWebSocket.popupWindow("身份证号格式错误");
                    return;
                }
                // A successful check stores the unlock in two places: UserCommon.setControl
                // persists it, and AndroidConfig.control lets the title_3 case skip the dialog
                // later. The procedure is then drawn from processMap for the current
                // question_number, whose value may be null.
                this.solveWebSocket.processDialog.setVisibility(View.GONE);
                UserCommon.setControl(this.solveWebSocket.context, true);
                AndroidConfig.control = true;
                this.solveWebSocket.processView.initProcess(this.solveWebSocket.processMap.get(this.solveWebSocket.question_number));
                break;

            } case R.id.exit:
            case R.id.dialog_label_other: {
                // Both ids close the label dialog and its overlay without touching the chosen
                // label strings, so those strings are still set for the next confirm.
                this.solveWebSocket.label_dialog.setVisibility(View.GONE);
                this.solveWebSocket.dialog_label_other.setVisibility(View.GONE);
                break;

            } case R.id.label_dialog_confirm: {
                // Drops rapid repeat taps, so one confirm does not start two add requests.
                if (ActivityUtils.isFastClick()) {
                    return;
                }
                new Thread(() -> {
                    // The question shown and its cut image are sent. The four label strings go
                    // exactly as last set by the option cases below.
                    final String addErrorData = this.solveWebSocket.viewMethod.addErrorData(this.solveWebSocket.sessionid, this.solveWebSocket.userId, this.solveWebSocket.question_number, this.solveWebSocket.cutimagepath.get(this.solveWebSocket.question_number), this.solveWebSocket.mastery, this.solveWebSocket.knowledgemodule, this.solveWebSocket.errorsource, this.solveWebSocket.errorreason);
                    // An empty reply counts as failure: nothing is stored, the dialogs stay open
                    // and a failure popup is shown.
                    if (!"".equals(addErrorData)) {
                        // Each reply is kept in adderrorList so that a later error_book tap can
                        // pass the whole list to deleteErrorData. error_book is selected and
                        // gotoError shown only on the first successful add. Later adds only close
                        // the dialogs.
                        this.solveWebSocket.adderrorList.put(addErrorData);
                        this.solveWebSocket.runOnUiThread(() -> {
                            if (!this.solveWebSocket.error_book.isSelected()) {
                                this.solveWebSocket.error_book.setSelected(true);
                                this.solveWebSocket.gotoError.setVisibility(View.VISIBLE);
                            }
                            this.solveWebSocket.dialog_label_other.setVisibility(View.GONE);
                            this.solveWebSocket.label_dialog.setVisibility(View.GONE);
                        });
                        // Each success starts a new thread that hides gotoError three seconds
                        // later. mThread is overwritten each time and holds only the newest
                        // thread.
                        this.solveWebSocket.mThread = new HideGotoErrorThread(this);
                        this.solveWebSocket.mThread.start();

                    }else {
                        this.solveWebSocket.popupWindow("加入失败，请稍后再试");
                    }

                }

                ).start();
                break;

            } case R.id.error_book: {
                // Uses the same guard as the confirm case, so a quick double tap does not run a
                // delete and then open the dialog.
                if (ActivityUtils.isFastClick()) {
                    return;
                }
                // A selected error_book means entries were added on this screen. The tap then
                // deletes them all instead of opening the label dialog.
                if (this.solveWebSocket.error_book.isSelected()) {
                    new Thread(() -> {
                        final String deleteErrorData = this.solveWebSocket.viewMethod.deleteErrorData(this.solveWebSocket.userId, this.solveWebSocket.adderrorList);
                        // Only that exact reply shows the popup and clears adderrorList and
                        // error_book's selection.
                        if ("删除成功".equals(deleteErrorData)) {
                            this.solveWebSocket.popupWindow(deleteErrorData);
                            // Removes items from the front until the list is empty. This clears
                            // the same adderrorList object in place, so later adds start from an
                            // empty list.
                            while (this.solveWebSocket.adderrorList.length() > 0) {
                                this.solveWebSocket.adderrorList.remove(0);
                            }
                            this.solveWebSocket.runOnUiThread(() -> this.solveWebSocket.error_book.setSelected(false));
                        }

                    }

                    ).start();

                    return;
                }
                // An unselected error_book opens the label dialog and its overlay. The request is
                // sent only later, by the label_dialog_confirm case.
                this.solveWebSocket.label_dialog.setVisibility(View.VISIBLE);
                // swallow touches so the dialog background stays modal
                this.solveWebSocket.label_dialog.setOnTouchListener(new LabelTouchEater(this));
                this.solveWebSocket.dialog_label_other.setVisibility(View.VISIBLE);
                break;

            } case R.id.gotoError: {
                final Intent intent = new Intent(this.solveWebSocket.context, ErrorBookActivity.class);
                // isCorrect is true for users who are not tourists, and for tourists with
                // touristNum above 1. This is the same test the again_photo case uses to let a tap
                // through, so the two agree.
                intent.putExtra("isCorrect", this.solveWebSocket.touristNum - 1 > 0 || !UserCommon.getIsTourist(this.solveWebSocket.context));
                this.solveWebSocket.startActivity(intent);
                break;

            } case R.id.errorSource_one: {
                // Each option case follows one pattern. restore is called with the group's key
                // first, then an unselected option is selected, its text turns textblue and the
                // group's string is set. Tapping a selected option only calls restore, and this
                // case leaves errorsource unchanged. There are four error-source options.
                if (!this.solveWebSocket.errorSource_one.isSelected()) {
                    this.solveWebSocket.restore("errorSource");
                    this.solveWebSocket.errorSource_one.setSelected(true);
                    this.solveWebSocket.errorSource_one_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorsource = "不限";
                    return;
                }
                this.solveWebSocket.restore("errorSource");
                break;

            } case R.id.errorSource_two: {
                if (!this.solveWebSocket.errorSource_two.isSelected()) {
                    this.solveWebSocket.restore("errorSource");
                    this.solveWebSocket.errorSource_two.setSelected(true);
                    this.solveWebSocket.errorSource_two_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorsource = "日常作业";
                    return;
                }
                this.solveWebSocket.restore("errorSource");
                break;

            } case R.id.errorSource_three: {
                if (!this.solveWebSocket.errorSource_three.isSelected()) {
                    this.solveWebSocket.restore("errorSource");
                    this.solveWebSocket.errorSource_three.setSelected(true);
                    this.solveWebSocket.errorSource_three_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorsource = "在线练习";
                    return;
                }
                this.solveWebSocket.restore("errorSource");
                break;

            } case R.id.errorSource_four: {
                if (!this.solveWebSocket.errorSource_four.isSelected()) {
                    this.solveWebSocket.restore("errorSource");
                    this.solveWebSocket.errorSource_four.setSelected(true);
                    this.solveWebSocket.errorSource_four_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorsource = "引导式学习";
                    return;
                }
                this.solveWebSocket.restore("errorSource");
                break;

            } case R.id.errorReason_one: {
                // Same pattern for the six error-reason options, all using the "errorReason" key.
                // Only the option last selected gives errorreason its value.
                if (!this.solveWebSocket.errorReason_one.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_one.setSelected(true);
                    this.solveWebSocket.errorReason_one_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "不限";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.errorReason_two: {
                if (!this.solveWebSocket.errorReason_two.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_two.setSelected(true);
                    this.solveWebSocket.errorReason_two_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "概念模糊";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.errorReason_three: {
                if (!this.solveWebSocket.errorReason_three.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_three.setSelected(true);
                    this.solveWebSocket.errorReason_three_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "审题不清";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.errorReason_four: {
                if (!this.solveWebSocket.errorReason_four.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_four.setSelected(true);
                    this.solveWebSocket.errorReason_four_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "思路不明确";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.errorReason_five: {
                if (!this.solveWebSocket.errorReason_five.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_five.setSelected(true);
                    this.solveWebSocket.errorReason_five_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "粗心大意";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.errorReason_six: {
                if (!this.solveWebSocket.errorReason_six.isSelected()) {
                    this.solveWebSocket.restore("errorReason");
                    this.solveWebSocket.errorReason_six.setSelected(true);
                    this.solveWebSocket.errorReason_six_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.errorreason = "运算错误";
                    return;
                }
                this.solveWebSocket.restore("errorReason");
                break;

            } case R.id.mastery_one: {
                // Same pattern for the three mastery options, all using the "mastery" key, setting
                // the mastery string.
                if (!this.solveWebSocket.mastery_one.isSelected()) {
                    this.solveWebSocket.restore("mastery");
                    this.solveWebSocket.mastery_one.setSelected(true);
                    this.solveWebSocket.mastery_one_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.mastery = "较差";
                    return;
                }
                this.solveWebSocket.restore("mastery");
                break;

            } case R.id.mastery_two: {
                if (!this.solveWebSocket.mastery_two.isSelected()) {
                    this.solveWebSocket.restore("mastery");
                    this.solveWebSocket.mastery_two.setSelected(true);
                    this.solveWebSocket.mastery_two_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.mastery = "一般";
                    return;
                }
                this.solveWebSocket.restore("mastery");
                break;

            } case R.id.mastery_three: {
                if (!this.solveWebSocket.mastery_three.isSelected()) {
                    this.solveWebSocket.restore("mastery");
                    this.solveWebSocket.mastery_three.setSelected(true);
                    this.solveWebSocket.mastery_three_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.mastery = "良好";
                    return;
                }
                this.solveWebSocket.restore("mastery");
                break;

            } case R.id.knowledgeModule_one: {
                // Same pattern for the five knowledge-module options, all using the
                // "knowledgeModule" key, setting knowledgemodule.
                if (!this.solveWebSocket.knowledgeModule_one.isSelected()) {
                    this.solveWebSocket.restore("knowledgeModule");
                    this.solveWebSocket.knowledgeModule_one.setSelected(true);
                    this.solveWebSocket.knowledgeModule_one_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.knowledgemodule = "综合";
                    return;
                }
                this.solveWebSocket.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_two: {
                if (!this.solveWebSocket.knowledgeModule_two.isSelected()) {
                    this.solveWebSocket.restore("knowledgeModule");
                    this.solveWebSocket.knowledgeModule_two.setSelected(true);
                    this.solveWebSocket.knowledgeModule_two_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.knowledgemodule = "几何";
                    return;
                }
                this.solveWebSocket.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_three: {
                if (!this.solveWebSocket.knowledgeModule_three.isSelected()) {
                    this.solveWebSocket.restore("knowledgeModule");
                    this.solveWebSocket.knowledgeModule_three.setSelected(true);
                    this.solveWebSocket.knowledgeModule_three_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.knowledgemodule = "函数";
                    return;
                }
                this.solveWebSocket.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_four: {
                if (!this.solveWebSocket.knowledgeModule_four.isSelected()) {
                    this.solveWebSocket.restore("knowledgeModule");
                    this.solveWebSocket.knowledgeModule_four.setSelected(true);
                    this.solveWebSocket.knowledgeModule_four_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.knowledgemodule = "统计与函数";
                    return;
                }
                this.solveWebSocket.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_five: {
                if (!this.solveWebSocket.knowledgeModule_five.isSelected()) {
                    this.solveWebSocket.restore("knowledgeModule");
                    this.solveWebSocket.knowledgeModule_five.setSelected(true);
                    this.solveWebSocket.knowledgeModule_five_text.setTextColor(this.solveWebSocket.getColor(R.color.textblue));
                    this.solveWebSocket.knowledgemodule = "代数";
                    return;
                }
                this.solveWebSocket.restore("knowledgeModule");
                break;

            } case R.id.title_3: {
                // togrey runs first. This tab's text colour, selection and arrow are set after it,
                // so they take effect whatever togrey changes.
                this.solveWebSocket.togrey();
                if (this.solveWebSocket.red_point_3.getVisibility() == View.VISIBLE) {
                    this.solveWebSocket.red_point_3.setVisibility(View.GONE);
                }
                // The loading GIF shows until SolveSectionResultCallback stores an entry for this question.
                // A stored null still counts as present, so loading hides even when there is no
                // procedure.
                if (!this.solveWebSocket.processMap.containsKey(this.solveWebSocket.question_number)) {
                    // The GIF is scaled to gifWidth by gifHeight, each cast to int. It plays in
                    // loadImg, inside the loading view made visible next.
                    Glide.with(this.solveWebSocket.context).asGif().override((int)this.solveWebSocket.gifWidth, (int)this.solveWebSocket.gifHeight).load(R.drawable.gif_question).into(this.solveWebSocket.loadImg);
                    this.solveWebSocket.loading.setVisibility(View.VISIBLE);
                }
                else {
                    this.solveWebSocket.loading.setVisibility(View.GONE);
                }
                this.solveWebSocket.drawHighligtGeometry(this.solveWebSocket.question_number);
                this.solveWebSocket.ButtonClick = false;
                this.solveWebSocket.text_3.setTextColor(this.solveWebSocket.getColor(R.color.white));
                this.solveWebSocket.title_3.setSelected(true);
                this.solveWebSocket.arrow_3.setVisibility(View.VISIBLE);
                this.solveWebSocket.processView1.setVisibility(View.VISIBLE);
                this.solveWebSocket.identifyView1.setVisibility(View.GONE);
                // The procedure is drawn only once control is set. Otherwise processDialog asks
                // for a name and ID number, and its control_btn case draws the procedure once the
                // check passes.
                if (AndroidConfig.control) {
                    this.solveWebSocket.processView.initProcess(this.solveWebSocket.processMap.get(this.solveWebSocket.question_number));
                } else {
                    this.solveWebSocket.processDialog.setVisibility(View.VISIBLE);
                }
                break;

            } case R.id.title_1: {
                // processDialog is hidden first, so a dialog opened by title_3 does not stay over
                // the identify view.
                this.solveWebSocket.processDialog.setVisibility(View.GONE);
                this.solveWebSocket.togrey();
                this.solveWebSocket.ButtonClick = false;
                // switchImg(false) is called before the loading check, so the identify view is
                // reset even while its data is still loading.
                this.solveWebSocket.identifyView.switchImg(false);

                // layoutFinishMap gets its entry only after SolveSectionResultCallback has stored all data
                // for a question, so loading shows until then.
                if (!this.solveWebSocket.layoutFinishMap.containsKey(this.solveWebSocket.question_number)) {
                    Glide.with(this.solveWebSocket.context).asGif().override((int)this.solveWebSocket.gifWidth, (int)this.solveWebSocket.gifHeight).load(R.drawable.gif_recogn).into(this.solveWebSocket.loadImg);
                    this.solveWebSocket.loading.setVisibility(View.VISIBLE);
                }
                else {
                    this.solveWebSocket.loading.setVisibility(View.GONE);
                }
                this.solveWebSocket.text_1.setTextColor(this.solveWebSocket.getColor(R.color.white));
                this.solveWebSocket.title_1.setSelected(true);
                if (this.solveWebSocket.red_point_1.getVisibility() == View.VISIBLE) {
                    this.solveWebSocket.red_point_1.setVisibility(View.GONE);
                }
                this.solveWebSocket.arrow_1.setVisibility(View.VISIBLE);
                this.solveWebSocket.processView1.setVisibility(View.GONE);
                this.solveWebSocket.identifyView1.setVisibility(View.VISIBLE);
                // Any running geometryThread is interrupted and cleared, and geometryView is
                // hidden. This way no geometry drawing keeps running while the identify view is
                // shown.
                if (this.solveWebSocket.geometryThread != null) {
                    this.solveWebSocket.geometryThread.interrupt();
                    this.solveWebSocket.geometryThread = null;
                }
                this.solveWebSocket.geometryView.setVisibility(View.GONE);
                break;

            }
        }
    }

    /**
     * Returns true for every touch, so touches on label_dialog are consumed there and do not reach
     * the views behind it.
     */
    static class LabelTouchEater implements View.OnTouchListener {
        final SolveClickListener listener;
    
        LabelTouchEater(final SolveClickListener listener) {
            this.listener = listener;
        }
    
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            return true;
        }
    }

    /**
     * Sleeps three seconds, then hides gotoError on the UI thread. If the sleep is interrupted,
     * the exception is caught and printed, and gotoError stays visible.
     */
    static class HideGotoErrorThread extends Thread {
        final SolveClickListener listener;
    
        HideGotoErrorThread(final SolveClickListener listener) {
            super();
            this.listener = listener;
        }
    
        @Override
        public void run() {
            super.run();

            try {
                // 3000 ms is how long the gotoError shortcut stays visible after each successful
                // add.
                sleep(3000);
                this.listener.solveWebSocket.runOnUiThread(() -> this.listener.solveWebSocket.gotoError.setVisibility(View.GONE));
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }
}
