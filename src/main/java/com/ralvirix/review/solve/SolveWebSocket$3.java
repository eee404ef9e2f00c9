package com.ralvirix.review.solve;

import android.content.Intent;
import android.view.View;

import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.UserCommon;
import com.ralvirix.common.Validator;
import com.ralvirix.review.R;
import com.ralvirix.review.error.ErrorBookActivity;
import com.bumptech.glide.Glide;

import org.json.JSONObject;

/**
 * One click handler shared by many views, chosen by view id. Ids not listed reach default and do
 * nothing.
 */
class SolveWebSocket$3 implements View.OnClickListener {
    final SolveWebSocket this$0;
    
    SolveWebSocket$3(final SolveWebSocket this$0) {
        this.this$0 = this$0;
    }
    
    public void onClick(final View view) {
        switch (view.getId()) {
            default: {
                break;
            }

            case R.id.allappjson_text: {
                // Copies whatever allappjson_text currently shows, which the warning case sets to
                // warning_text.
                this.this$0.cm.setText(this.this$0.allappjson_text.getText());
                this.this$0.popupWindow("复制成功");
                break;

            } case R.id.warning: {
                // back stays disabled while warndialog is open. Only the warnback case enables it
                // again, so these two cases must stay paired.
                this.this$0.back.setEnabled(false);
                this.this$0.warndialog.setVisibility(View.VISIBLE);
                this.this$0.allappjson_text.setText(this.this$0.warning_text);
                break;

            } case R.id.warnback: {
                this.this$0.back.setEnabled(true);
                this.this$0.warndialog.setVisibility(View.GONE);
                break;

            } case R.id.again_photo: {
                // A tourist is blocked when touristNum is 1 or less, because 1 - 1 = 0. Users who
                // are not tourists are never blocked here.
                if (this.this$0.touristNum - 1 <= 0 && UserCommon.getIsTourist(this.this$0.context)) {
                    this.this$0.popupWindow("体验次数用完，请登录后获取次数");
                    return;
                }
                // The button's label decides between re-solving and taking a new photo. If that
                // label text changes elsewhere, this branch stops matching.
                if ("再次解题".equals(this.this$0.lastbtn_text.getText())) {
                    // Set before the call so it is already true while correctExercise runs.
                    this.this$0.correctAgain2 = true;
                    this.this$0.correctExercise();
                    return;
                }
                this.this$0.gotoPhoto();
                break;

            } case R.id.back: {
                this.this$0.showBackDialog();
                break;

            } case R.id.control_btn: {
                // The empty check runs first, so an empty field shows the empty message, not the
                // format message.
                if ("".equals(this.this$0.name.getText().toString()) || "".equals(this.this$0.identity_card.getText().toString())) {
                    this.this$0.popupWindow("用户名或身份证号为空");
                    return;
                }
                if (!Validator.isIDCard(this.this$0.identity_card.getText().toString())) {
                    this.this$0.popupWindow("身份证号格式错误");
                    return;
                }
                // Control is stored twice: persisted through UserCommon and held in
                // AndroidConfig.control. title_3 reads the second to skip processDialog from then
                // on.
                this.this$0.processDialog.setVisibility(View.GONE);
                UserCommon.setControl(this.this$0.context, true);
                AndroidConfig.control = true;
                // processMap may hold null for a question, and a missing key also yields null.
                // initProcess receives either one unchanged.
                this.this$0.processView.initProcess((JSONObject)this.this$0.processMap.get(this.this$0.question_number));
                break;

            } case R.id.exit:
            case R.id.dialog_label_other: {
                this.this$0.label_dialog.setVisibility(View.GONE);
                this.this$0.dialog_label_other.setVisibility(View.GONE);
                break;

            } case R.id.label_dialog_confirm: {
                // Drops rapid repeat taps so one confirm posts one addErrorData request.
                if (ActivityUtils.isFastClick()) {
                    return;
                }
                // The request runs off the UI thread. View changes after it are posted through
                // runOnUiThread.
                new Thread(() -> {
                    // Only the entry at key 0 of cutimagepath is sent. The four label strings go
                    // exactly as last set by the option cases below.
                    final String addErrorData = this.this$0.viewMethod.addErrorData(this.this$0.sessionid, this.this$0.userId, 0, (String) this.this$0.cutimagepath.get(0), this.this$0.mastery, this.this$0.knowledgemodule, this.this$0.errorsource, this.this$0.errorreason);
                    // An empty string from addErrorData means the add failed.
                    if (!"".equals(addErrorData)) {
                        // Every returned id is collected. Deselecting error_book hands the whole
                        // list to deleteErrorData.
                        this.this$0.adderrorList.put(addErrorData);
                        this.this$0.runOnUiThread(() -> {
                            // Only the first successful add selects error_book and shows
                            // gotoError. Later adds just close the dialogs.
                            if (!this.this$0.error_book.isSelected()) {
                                this.this$0.error_book.setSelected(true);
                                this.this$0.gotoError.setVisibility(View.VISIBLE);
                            }
                            this.this$0.dialog_label_other.setVisibility(View.GONE);
                            this.this$0.label_dialog.setVisibility(View.GONE);
                        });
                        // Kept in mThread. It hides gotoError again after a delay.
                        this.this$0.mThread = new SolveWebSocket$3$2(this);
                        this.this$0.mThread.start();

                    }else {
                        this.this$0.popupWindow("加入失败，请稍后再试");
                    }

                }

                ).start();
                break;

            } case R.id.error_book: {
                if (ActivityUtils.isFastClick()) {
                    return;
                }
                // error_book works as a toggle. When selected, a tap deletes the collected
                // entries; when unselected, a tap opens the label dialog.
                if (this.this$0.error_book.isSelected()) {
                    new Thread(() -> {
                        final String deleteErrorData = this.this$0.viewMethod.deleteErrorData(this.this$0.userId, this.this$0.adderrorList);
                        // The popup appears only on that exact reply. error_book is deselected
                        // whatever deleteErrorData returns.
                        if ("删除成功".equals(deleteErrorData)) {
                            this.this$0.popupWindow(deleteErrorData);
                        }
                        this.this$0.runOnUiThread(() -> this.this$0.error_book.setSelected(false));

                    }

                    ).start();

                    return;
                }
                // label_dialog and dialog_label_other are shown together. The exit and
                // dialog_label_other cases hide both.
                this.this$0.label_dialog.setVisibility(View.VISIBLE);
                // swallow touches so the dialog background stays modal
                this.this$0.label_dialog.setOnTouchListener(new SolveWebSocket$3$1(this));
                this.this$0.dialog_label_other.setVisibility(View.VISIBLE);
                break;

            } case R.id.gotoError: {
                final Intent intent = new Intent(this.this$0.context, ErrorBookActivity.class);
                // isCorrect is true when more than one try remains or the user is not a tourist.
                // For example, touristNum 2 gives true and 1 gives false, matching the again_photo
                // check.
                intent.putExtra("isCorrect", this.this$0.touristNum - 1 > 0 || !UserCommon.getIsTourist(this.this$0.context));
                this.this$0.startActivity(intent);
                break;

            } case R.id.errorSource_one: {
                // Each label group acts as a radio group that can be cleared. Tapping an
                // unselected option clears the group via restore, selects it and records its
                // value. Tapping the selected option only clears the group, so errorsource keeps
                // its last value unless restore changes it.
                if (!this.this$0.errorSource_one.isSelected()) {
                    this.this$0.restore("errorSource");
                    this.this$0.errorSource_one.setSelected(true);
                    this.this$0.errorSource_one_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorsource = "不限";
                    return;
                }
                this.this$0.restore("errorSource");
                break;

            } case R.id.errorSource_two: {
                if (!this.this$0.errorSource_two.isSelected()) {
                    this.this$0.restore("errorSource");
                    this.this$0.errorSource_two.setSelected(true);
                    this.this$0.errorSource_two_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorsource = "日常作业";
                    return;
                }
                this.this$0.restore("errorSource");
                break;

            } case R.id.errorSource_three: {
                if (!this.this$0.errorSource_three.isSelected()) {
                    this.this$0.restore("errorSource");
                    this.this$0.errorSource_three.setSelected(true);
                    this.this$0.errorSource_three_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorsource = "在线练习";
                    return;
                }
                this.this$0.restore("errorSource");
                break;

            } case R.id.errorSource_four: {
                if (!this.this$0.errorSource_four.isSelected()) {
                    this.this$0.restore("errorSource");
                    this.this$0.errorSource_four.setSelected(true);
                    this.this$0.errorSource_four_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorsource = "引导式学习";
                    return;
                }
                this.this$0.restore("errorSource");
                break;

            } case R.id.errorReason_one: {
                // Same toggle as the errorSource group, for errorreason.
                if (!this.this$0.errorReason_one.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_one.setSelected(true);
                    this.this$0.errorReason_one_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "不限";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.errorReason_two: {
                if (!this.this$0.errorReason_two.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_two.setSelected(true);
                    this.this$0.errorReason_two_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "概念模糊";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.errorReason_three: {
                if (!this.this$0.errorReason_three.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_three.setSelected(true);
                    this.this$0.errorReason_three_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "审题不清";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.errorReason_four: {
                if (!this.this$0.errorReason_four.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_four.setSelected(true);
                    this.this$0.errorReason_four_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "思路不明确";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.errorReason_five: {
                if (!this.this$0.errorReason_five.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_five.setSelected(true);
                    this.this$0.errorReason_five_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "粗心大意";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.errorReason_six: {
                if (!this.this$0.errorReason_six.isSelected()) {
                    this.this$0.restore("errorReason");
                    this.this$0.errorReason_six.setSelected(true);
                    this.this$0.errorReason_six_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.errorreason = "运算错误";
                    return;
                }
                this.this$0.restore("errorReason");
                break;

            } case R.id.mastery_one: {
                // Same toggle as the errorSource group, for mastery.
                if (!this.this$0.mastery_one.isSelected()) {
                    this.this$0.restore("mastery");
                    this.this$0.mastery_one.setSelected(true);
                    this.this$0.mastery_one_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.mastery = "较差";
                    return;
                }
                this.this$0.restore("mastery");
                break;

            } case R.id.mastery_two: {
                if (!this.this$0.mastery_two.isSelected()) {
                    this.this$0.restore("mastery");
                    this.this$0.mastery_two.setSelected(true);
                    this.this$0.mastery_two_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.mastery = "一般";
                    return;
                }
                this.this$0.restore("mastery");
                break;

            } case R.id.mastery_three: {
                if (!this.this$0.mastery_three.isSelected()) {
                    this.this$0.restore("mastery");
                    this.this$0.mastery_three.setSelected(true);
                    this.this$0.mastery_three_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.mastery = "良好";
                    return;
                }
                this.this$0.restore("mastery");
                break;

            } case R.id.knowledgeModule_one: {
                // Same toggle as the errorSource group, for knowledgemodule.
                if (!this.this$0.knowledgeModule_one.isSelected()) {
                    this.this$0.restore("knowledgeModule");
                    this.this$0.knowledgeModule_one.setSelected(true);
                    this.this$0.knowledgeModule_one_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.knowledgemodule = "综合";
                    return;
                }
                this.this$0.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_two: {
                if (!this.this$0.knowledgeModule_two.isSelected()) {
                    this.this$0.restore("knowledgeModule");
                    this.this$0.knowledgeModule_two.setSelected(true);
                    this.this$0.knowledgeModule_two_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.knowledgemodule = "几何";
                    return;
                }
                this.this$0.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_three: {
                if (!this.this$0.knowledgeModule_three.isSelected()) {
                    this.this$0.restore("knowledgeModule");
                    this.this$0.knowledgeModule_three.setSelected(true);
                    this.this$0.knowledgeModule_three_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.knowledgemodule = "函数";
                    return;
                }
                this.this$0.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_four: {
                if (!this.this$0.knowledgeModule_four.isSelected()) {
                    this.this$0.restore("knowledgeModule");
                    this.this$0.knowledgeModule_four.setSelected(true);
                    this.this$0.knowledgeModule_four_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.knowledgemodule = "统计与函数";
                    return;
                }
                this.this$0.restore("knowledgeModule");
                break;

            } case R.id.knowledgeModule_five: {
                if (!this.this$0.knowledgeModule_five.isSelected()) {
                    this.this$0.restore("knowledgeModule");
                    this.this$0.knowledgeModule_five.setSelected(true);
                    this.this$0.knowledgeModule_five_text.setTextColor(this.this$0.getColor(R.color.textblue));
                    this.this$0.knowledgemodule = "代数";
                    return;
                }
                this.this$0.restore("knowledgeModule");
                break;

            } case R.id.title_3: {
                // togrey resets all tabs before this one is marked selected.
                this.this$0.togrey();
                if (this.this$0.red_point_3.getVisibility() == View.VISIBLE) {
                    this.this$0.red_point_3.setVisibility(View.GONE);
                }
                // The loading GIF shows until SolveWebSocket$5 stores an entry for this question.
                // A stored null still counts as present, so loading hides even when there is no
                // procedure.
                if (!this.this$0.processMap.containsKey(this.this$0.question_number)) {
                    Glide.with(this.this$0.context).asGif().override((int)this.this$0.gifWidth, (int)this.this$0.gifHeight).load(R.drawable.gif_question).into(this.this$0.loadImg);
                    this.this$0.loading.setVisibility(View.VISIBLE);
                }
                else {
                    this.this$0.loading.setVisibility(View.GONE);
                }
                this.this$0.drawHighligtGeometry(this.this$0.question_number);
                this.this$0.ButtonClick = false;
                this.this$0.text_3.setTextColor(this.this$0.getColor(R.color.white));
                this.this$0.title_3.setSelected(true);
                this.this$0.arrow_3.setVisibility(View.VISIBLE);
                this.this$0.processView1.setVisibility(View.VISIBLE);
                this.this$0.identifyView1.setVisibility(View.GONE);
                // Without control, processDialog is shown instead, and the control_btn case
                // renders the process after validating name and identity_card.
                if (AndroidConfig.control) {
                    this.this$0.processView.initProcess((JSONObject)this.this$0.processMap.get(this.this$0.question_number));
                } else {
                    this.this$0.processDialog.setVisibility(View.VISIBLE);
                }
                break;

            } case R.id.title_1: {
                // Hidden first so the dialog left from title_3 does not cover the recognition
                // view.
                this.this$0.processDialog.setVisibility(View.GONE);
                this.this$0.togrey();
                this.this$0.ButtonClick = false;
                this.this$0.identifyView.switchImg(false);

                // layoutFinishMap gets its entry only after SolveWebSocket$5 has stored all data
                // for a question, so loading shows until then.
                if (!this.this$0.layoutFinishMap.containsKey(this.this$0.question_number)) {
                    Glide.with(this.this$0.context).asGif().override((int)this.this$0.gifWidth, (int)this.this$0.gifHeight).load(R.drawable.gif_recogn).into(this.this$0.loadImg);
                    this.this$0.loading.setVisibility(View.VISIBLE);
                }
                else {
                    this.this$0.loading.setVisibility(View.GONE);
                }
                this.this$0.text_1.setTextColor(this.this$0.getColor(R.color.white));
                this.this$0.title_1.setSelected(true);
                if (this.this$0.red_point_1.getVisibility() == View.VISIBLE) {
                    this.this$0.red_point_1.setVisibility(View.GONE);
                }
                this.this$0.arrow_1.setVisibility(View.VISIBLE);
                this.this$0.processView1.setVisibility(View.GONE);
                this.this$0.identifyView1.setVisibility(View.VISIBLE);
                // The running geometry thread is stopped when this tab opens. The null check makes
                // repeated taps harmless.
                if (this.this$0.geometryThread != null) {
                    this.this$0.geometryThread.interrupt();
                    this.this$0.geometryThread = null;
                }
                this.this$0.geometryView.setVisibility(View.GONE);
                break;

            }
        }
    }
}
