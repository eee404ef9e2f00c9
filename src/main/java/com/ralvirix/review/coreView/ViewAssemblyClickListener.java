/*
 * Handles clicks on the answer-review screen, picking the action from the clicked view's id and
 * reading and writing fields of the ViewAssemblyWebSocket passed in. The three tab buttons switch
 * between the recognition, correction and process panels, showing a loading GIF until the JSON for
 * the current question exists. The label chips store mastery, knowledge module, error source and
 * error reason strings; the confirm button then sends them with the question's image path to add
 * an error record on a background thread. Network calls run off the UI thread and post view
 * changes back through runOnUiThread, and tourists are blocked from re-correcting or retaking a
 * photo once touristNum minus one reaches zero.
 */
package com.ralvirix.review.coreView;

import android.annotation.SuppressLint;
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
import com.bumptech.glide.Glide;

import org.json.JSONException;

/**
 * Keeps no state of its own apart from parent. One instance can serve many views, because the
 * branch is chosen from v.getId(); an id with no case falls to default and does nothing.
 */
class ViewAssemblyClickListener implements View.OnClickListener {

    /**
     * Screen whose fields and views every case reads and changes. It is final and set once in the
     * constructor, so a listener is bound to a single screen instance.
     */
    final ViewAssemblyWebSocket parent;

    ViewAssemblyClickListener(final ViewAssemblyWebSocket parent) {
        this.parent = parent;
    }

    /**
     * Computes temp_question_number once before the switch, so every case that needs the real
     * question number sees the same value for this click.
     */
    public void onClick(View v) {
        final int id = v.getId();

        // thisPage maps the on-screen index question_number to the question's own number; when
        // thisPage is null or empty, the index is used directly. Example: thisPage = [4, 7, 9] and
        // question_number = 1 gives 7, while an empty thisPage gives 1. question_number must be a
        // valid index into a non-empty thisPage.
        final int temp_question_number;
        if (this.parent.thisPage != null && this.parent.thisPage.size() > 0) {
            temp_question_number = this.parent.thisPage.get(this.parent.question_number);
        } else {
            temp_question_number = this.parent.question_number;
        }
        switch (id) {
            case R.id.gotoError: {
                final Intent intent = new Intent(this.parent.context, ErrorBookActivity.class);
                // isCorrect is true when the user is not a tourist or still has more than one try
                // (touristNum above 1). For a tourist, touristNum = 1 gives 1 - 1 = 0, so the
                // extra is false.
                intent.putExtra("isCorrect", this.parent.touristNum - 1 > 0 || !UserCommon.getIsTourist(this.parent.context));
                this.parent.startActivity(intent);
                break;
            }
            case R.id.label_dialog_confirm: {
                // Repeated taps that isFastClick reports are dropped, so one burst of taps cannot
                // start several add requests.
                if (ActivityUtils.isFastClick()) {
                    break;
                }
                // addErrorData is a network call, so it runs on a new thread and UI changes are
                // posted back with runOnUiThread.
                new Thread(() -> {
                    // Stays null if the JSON lookup below throws, which sends the flow to the
                    // failure popup.
                    String recordId = null;
                    try {
                        if (this.parent.thisPage != null && this.parent.thisPage.size() > 0) {
                            // The image path is read from cutimagepath under the same mapped
                            // number as temp_question_number, so the record and its image refer to
                            // the same question.
                            recordId = this.parent.viewMethod.addErrorData(this.parent.sessionid, this.parent.userId, temp_question_number,
                                    this.parent.cutimagepath.getString(String.valueOf(this.parent.thisPage.get(this.parent.question_number))),
                                    this.parent.mastery, this.parent.knowledgemodule, this.parent.errorsource, this.parent.errorreason);
                        } else {
                            recordId = this.parent.viewMethod.addErrorData(this.parent.sessionid, this.parent.userId, temp_question_number,
                                    this.parent.cutimagepath.getString(String.valueOf(this.parent.question_number)), this.parent.mastery, this.parent.knowledgemodule,
                                    this.parent.errorsource, this.parent.errorreason);
                        }
                    } catch (final JSONException e) {
                        // After a JSONException, recordId stays null and the check below shows the
                        // failure message.
                        e.printStackTrace();
                    }
                    // A null or empty id counts as failure. The early return skips the UI update,
                    // so the label dialog stays open and the user can confirm again.
                    if (recordId != null && !"".equals(recordId)) {
                        // Each new id is collected so that the error_book case can later delete
                        // every record added on this screen in a single call.
                        this.parent.adderrorList.put(recordId);
                    } else {
                        this.parent.popupWindow("加入失败，请稍后再试");
                        return;
                    }
                    // Marks the error book as selected and shows the gotoError shortcut only the
                    // first time; later adds just record the success and close both dialog layers.
                    this.parent.runOnUiThread(() -> {
                        if (!this.parent.error_book.isSelected()) {
                            this.parent.error_book.setSelected(true);
                            this.parent.gotoError.setVisibility(View.VISIBLE);
                        }
                        // page_number and question_number are read when this runnable runs on the
                        // UI thread, not when the button was tapped. errorStore must already hold
                        // an entry for page_number.
                        this.parent.errorStore.get(this.parent.page_number).put(this.parent.question_number, "添加成功");
                        this.parent.dialog_label_other.setVisibility(View.GONE);
                        this.parent.label_dialog.setVisibility(View.GONE);
                    });
                    // Each successful add replaces mThread with a new timer thread; the earlier
                    // thread is not stopped and still hides gotoError when its own 3 seconds pass.
                    this.parent.mThread = new Thread() {
                        public void run() {
                            super.run();
                            try {
                                sleep(3000);// 延迟3秒
                                // The outer class is named explicitly because, inside this
                                // anonymous Thread subclass, plain this is the Thread itself.
                                ViewAssemblyClickListener.this.parent.runOnUiThread(() -> ViewAssemblyClickListener.this.parent.gotoError.setVisibility(View.GONE));
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    this.parent.mThread.start();
                }).start();

                break;
            }
            // Closes the question-list panel; more_question_title reopens it.
            case R.id.more_correct_back:
                this.parent.more_correct_dialog.setVisibility(View.GONE);
                break;
            case R.id.more_question_title:
                this.parent.more_correct_dialog.setVisibility(View.VISIBLE);
                // The adapter is given the current page before notifyDataSetChanged, so the list
                // redraws with that page as its position.
                this.parent.recyclerViewAdapter.setPosition(this.parent.page_number);
                this.parent.recyclerViewAdapter.notifyDataSetChanged();
                break;
            // Re-enables back, which the warning case disabled while its dialog was shown.
            case R.id.warnback: {
                this.parent.back.setEnabled(true);
                this.parent.warndialog.setVisibility(View.GONE);
                break;
            }
            case R.id.warning: {
                // back stays disabled while the warning dialog is open, and warning_text is copied
                // into the dialog's text view each time it opens.
                this.parent.back.setEnabled(false);
                this.parent.warndialog.setVisibility(View.VISIBLE);
                this.parent.allappjson_text.setText(this.parent.warning_text);
                break;
            }
            case R.id.allappjson_text: {
                // Tapping the warning text puts its current contents into cm and confirms with a
                // popup.
                this.parent.cm.setText(this.parent.allappjson_text.getText());
                this.parent.popupWindow("复制成功");
                break;
            }
            case R.id.back:
                this.parent.showBackDialog();
                break;
            // Requires a non-empty name and ID number, then a number that passes
            // Validator.isIDCard. Only then is the control flag stored both through UserCommon and
            // in AndroidConfig.control, which title_3 checks before it shows the process panel.
            case R.id.control_btn: {
                if (!"".equals(this.parent.name.getText().toString()) && !"".equals(this.parent.identity_card.getText().toString())) {
                    if (Validator.isIDCard(this.parent.identity_card.getText().toString())) {
                        this.parent.processDialog.setVisibility(View.GONE);
                        UserCommon.setControl(this.parent.context, true);
                        AndroidConfig.control = true;

                        try {
                            // The process panel is refreshed only while the third tab is active,
                            // as shown by arrow_3; on the other tabs the flag is stored and
                            // nothing else changes.
                            if (this.parent.arrow_3.getVisibility() == View.VISIBLE) {
                                // Only checks that thisProcessJson is non-empty. If
                                // question_number is not a key in it, getJSONObject throws and
                                // the catch below leaves the view as it was. The error cause is
                                // loaded only when thisAppJson also has this question.
                                if (ViewAssemblyClickListener.this.parent.thisProcessJson.length() > 0) {
                                    // 分析生成原因
                                    if (this.parent.thisAppJson.has(String.valueOf(this.parent.question_number))) {
                                        this.parent.processView.loadErrorCause(this.parent.thisAppJson.getJSONObject(String.valueOf(this.parent.question_number)));
                                    }
                                    this.parent.processView.initProcess(this.parent.thisProcessJson.getJSONObject(String.valueOf(this.parent.question_number)));
                                } else {
                                    // An empty thisProcessJson puts the process view into its
                                    // empty state instead of attempting a lookup.
                                    this.parent.processView.NullData(true);
                                }
                                this.parent.processView1.setVisibility(View.VISIBLE);
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The format check runs only after both fields are non-empty, so an empty
                        // ID number always gets the empty-field message instead.
                        this.parent.popupWindow("身份证号格式错误");
                    }
                } else {
                    this.parent.popupWindow("用户名或身份证号为空");
                }
                break;
            }

            case R.id.lastBtn_one: {
                // Same tourist limit as the isCorrect extra: a tourist with touristNum 1 or less
                // is stopped before any correction starts.
                if (this.parent.touristNum - 1 <= 0 && UserCommon.getIsTourist(this.parent.context)) {
                    this.parent.popupWindow("体验次数用完，请登录后获取次数");
                    break;
                }

                // The label currently shown in white_frame_text chooses the action. The first
                // label sets correctAgain to false and the second and third set it to true, while
                // correctAgain2 is set to true in each case before correctExercise runs.
                if (("再次批改").equals(this.parent.white_frame_text.getText())) {
                    this.parent.correctAgain = false;
                    this.parent.correctAgain2 = true;
                    this.parent.correctExercise();
                } else if (("详细批改").equals(this.parent.white_frame_text.getText()) || ("答案批改").equals(this.parent.white_frame_text.getText())) {
                    this.parent.correctAgain = true;
                    this.parent.correctAgain2 = true;
                    this.parent.correctExercise();
                } else if (("错题深入学").equals(this.parent.white_frame_text.getText())) {

                    try {
                        // stemProcedureJson is indexed by the on-screen position question_number,
                        // not by temp_question_number. A null or out-of-range entry makes the tap
                        // do nothing.
                        if (!this.parent.stemProcedureJson.isNull(this.parent.question_number)) {
                            // The whole procedure object goes to GuideStudyActivity as a JSON
                            // string in the "produces" extra.
                            final String produces = this.parent.stemProcedureJson.getJSONObject(this.parent.question_number).toString();
                            final Intent intent = new Intent(this.parent.context, GuideStudyActivity.class);
                            intent.putExtra("produces", produces);
                            // The image path goes through a static field on GuideStudyActivity,
                            // set before startActivity. It is looked up under
                            // temp_question_number, so an empty thisPage is handled too.
                            GuideStudyActivity.imageView = this.parent.cutimagepath
                                    .getString(String.valueOf(temp_question_number));
                            this.parent.startActivity(intent);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
            case R.id.exit:
            // The close button and the area outside the label panel both hide both layers of the
            // label dialog.
            case R.id.dialog_label_other:
                this.parent.label_dialog.setVisibility(View.GONE);
                this.parent.dialog_label_other.setVisibility(View.GONE);
                break;

            case R.id.again_photo:
            case R.id.lastBtn_two: {

                // Retaking a photo falls under the same tourist limit as re-correcting.
                if (this.parent.touristNum - 1 <= 0 && UserCommon.getIsTourist(this.parent.context)) {
                    this.parent.popupWindow("体验次数用完，请登录后获取次数");
                    break;
                }

                this.parent.gotoPhoto();

                break;
            }
            // Recognition tab. It hides the ID form, resets the other tabs through togrey and
            // shows the identify panel with switchImg(false).
            case R.id.title_1: {
                this.parent.processDialog.setVisibility(View.GONE);
                // togrey runs before this tab's text colour, selection and arrow are set, so those
                // settings are applied after whatever togrey changes.
                this.parent.togrey();
                this.parent.ButtonClick = false;
                this.parent.identifyView.switchImg(false);
                // Once isfinish is set, no loading GIF is shown; layoutFinishMap alone decides
                // between the empty placeholder and the restored layout. Before that, the GIF
                // shows until the current question appears in layoutFinishMap.
                if (this.parent.isfinish) {
                    this.parent.loading.setVisibility(View.GONE);
                    // layoutFinishMap is keyed by the on-screen index question_number, while the
                    // correction tab checks allAppJson under temp_question_number.
                    if (!this.parent.layoutFinishMap.containsKey(this.parent.question_number)) {
                        this.parent.identifyView.NullData(true); // layout置空
                    } else {
                        this.parent.identifyView.NullData(false); // layout恢复
                        this.parent.identifyView.switchImg(false);
                    }
                } else {
                    if (this.parent.layoutFinishMap.containsKey(this.parent.question_number)) {
                        this.parent.loading.setVisibility(View.GONE);
                    } else {
                        // Glide plays the recognition GIF at gifWidth by gifHeight in loadImg; the
                        // correction and process tabs load their own GIFs the same way.
                        Glide.with(this.parent.context).asGif().override(this.parent.gifWidth, this.parent.gifHeight).load(R.drawable.gif_recogn).into(this.parent.loadImg);
                        this.parent.loading.setVisibility(View.VISIBLE);
                    }
                }

                this.parent.text_1.setTextColor(this.parent.getColor(R.color.white));
                this.parent.title_1.setSelected(true);
                // The red dot for this tab is cleared once the tab has been opened.
                if (this.parent.red_point_1.getVisibility() == View.VISIBLE) {
                    this.parent.red_point_1.setVisibility(View.GONE);
                }
                this.parent.arrow_1.setVisibility(View.VISIBLE);
                this.parent.processView1.setVisibility(View.GONE);

                this.parent.identifyView1.setVisibility(View.VISIBLE);
                // The geometry drawing thread that title_3 can start through drawHighligtGeometry
                // is interrupted and dropped, and its view is hidden, when the user leaves for
                // this tab.
                if (this.parent.geometryThread != null) {
                    this.parent.geometryThread.interrupt();
                    this.parent.geometryThread = null;
                }
                this.parent.geometryView.setVisibility(View.GONE);
                break;
            }
            // Correction tab. It follows the same steps as the recognition tab but calls
            // switchImg(true) and treats the question as ready when allAppJson has an entry for
            // temp_question_number.
            case R.id.title_2: {
                this.parent.processDialog.setVisibility(View.GONE);
                this.parent.togrey();
                this.parent.identifyView.switchImg(true);
                if (this.parent.red_point_2.getVisibility() == View.VISIBLE) {
                    this.parent.red_point_2.setVisibility(View.GONE);
                }
                if (this.parent.isfinish) {
                    this.parent.loading.setVisibility(View.GONE);
                    // Example: with thisPage = [4, 7] and question_number = 1, the key checked is
                    // "7". If it is missing, the view shows its empty state.
                    if (!this.parent.allAppJson.has(String.valueOf(temp_question_number))) {
                        this.parent.identifyView.NullData(true); // layout置空
                    } else {
                        this.parent.identifyView.NullData(false); // layout恢复
                        this.parent.identifyView.switchImg(true);
                    }
                } else {
                    if (this.parent.allAppJson.has(String.valueOf(temp_question_number))) {
                        this.parent.loading.setVisibility(View.GONE);
                    } else {
                        Glide.with(this.parent.context).asGif().override(this.parent.gifWidth, this.parent.gifHeight).load(R.drawable.gif_correct)
                                .into(this.parent.loadImg);
                        this.parent.loading.setVisibility(View.VISIBLE);
                    }
                }
                // ButtonClick is cleared on every tab switch, just as in the other two tab cases.
                this.parent.ButtonClick = false;
                this.parent.text_2.setTextColor(this.parent.getColor(R.color.white));
                this.parent.title_2.setSelected(true);
                this.parent.arrow_2.setVisibility(View.VISIBLE);
                this.parent.processView1.setVisibility(View.GONE);

                this.parent.identifyView1.setVisibility(View.VISIBLE);
                if (this.parent.geometryThread != null) {
                    this.parent.geometryThread.interrupt();
                    this.parent.geometryThread = null;
                }
                this.parent.geometryView.setVisibility(View.GONE);
                break;
            }
            // Process tab. Unlike the other two tabs it does not hide processDialog first, because
            // whether that form is shown depends on AndroidConfig.control below.
            case R.id.title_3: {
                this.parent.togrey();
                if (this.parent.red_point_3.getVisibility() == View.VISIBLE) {
                    this.parent.red_point_3.setVisibility(View.GONE);
                }
                // The GIF is skipped when allProcessJson already has this question or when
                // processing is finished, whichever holds.
                if (this.parent.allProcessJson.has(String.valueOf(temp_question_number)) || this.parent.isfinish) {
                    this.parent.loading.setVisibility(View.GONE);
                } else {
                    Glide.with(this.parent.context).asGif().override(this.parent.gifWidth, this.parent.gifHeight).load(R.drawable.gif_question)
                            .into(this.parent.loadImg);
                    this.parent.loading.setVisibility(View.VISIBLE);
                }
                this.parent.ButtonClick = false;
                this.parent.text_3.setTextColor(this.parent.getColor(R.color.white));
                this.parent.title_3.setSelected(true);
                this.parent.arrow_3.setVisibility(View.VISIBLE);
                this.parent.processView1.setVisibility(View.VISIBLE);

                // The identify panel is hidden here because this tab shows processView1 in its
                // place.
                this.parent.identifyView1.setVisibility(View.GONE);

                // Highlights the geometry for the on-screen index; the recognition and correction
                // tabs stop the thread this may start.
                this.parent.drawHighligtGeometry(this.parent.question_number);

                if (this.parent.arrow_3.getVisibility() == View.VISIBLE) {
                    // Without the control flag, the name and ID form appears and the process panel
                    // stays hidden until control_btn accepts valid input.
                    if (AndroidConfig.control) {
                        // has() is checked before the lookup, so a question with no process entry
                        // shows the empty state here instead of throwing as in control_btn.
                        if (ViewAssemblyClickListener.this.parent.thisProcessJson.length() > 0
                                && ViewAssemblyClickListener.this.parent.thisProcessJson.has(String.valueOf(ViewAssemblyClickListener.this.parent.question_number))) {
                            try {
                                // The error cause is loaded first and only when thisAppJson has
                                // the question; initProcess then runs either way.
                                if (ViewAssemblyClickListener.this.parent.thisAppJson.has(String.valueOf(ViewAssemblyClickListener.this.parent.question_number))) {
                                    this.parent.processView.loadErrorCause(ViewAssemblyClickListener.this.parent.thisAppJson
                                            .getJSONObject(String.valueOf(ViewAssemblyClickListener.this.parent.question_number)));
                                }
                                this.parent.processView.initProcess(ViewAssemblyClickListener.this.parent.thisProcessJson
                                        .getJSONObject(String.valueOf(ViewAssemblyClickListener.this.parent.question_number)));
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            this.parent.processView.NullData(true);
                        }
                        // This is outside the try block, so the panel is shown even when one of
                        // the JSON lookups above throws.
                        this.parent.processView1.setVisibility(View.VISIBLE);
                    } else {
                        this.parent.processDialog.setVisibility(View.VISIBLE);
                        this.parent.processView1.setVisibility(View.GONE);

                    }
                }

                break;
            }
            // Each chip group holds one value. Choosing an unselected chip calls restore for its
            // group, selects this chip, colours its text and stores its string in knowledgemodule.
            case R.id.knowledgeModule_one: {
                if (!this.parent.knowledgeModule_one.isSelected()) {
                    this.parent.restore("knowledgeModule");
                    this.parent.knowledgeModule_one.setSelected(true);
                    this.parent.knowledgeModule_one_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.knowledgemodule = "综合";
                } else {
                    // Tapping the chip that is already selected calls restore only;
                    // knowledgemodule keeps the string it last held, and that value is still sent
                    // on confirm.
                    this.parent.restore("knowledgeModule");
                }
                break;
            }
            // Same pattern as the first knowledge-module chip; only the stored string differs.
            case R.id.knowledgeModule_two: {
                if (!this.parent.knowledgeModule_two.isSelected()) {
                    this.parent.restore("knowledgeModule");
                    this.parent.knowledgeModule_two.setSelected(true);
                    this.parent.knowledgeModule_two_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.knowledgemodule = "几何";
                } else {
                    this.parent.restore("knowledgeModule");
                }
                break;
            }
            case R.id.knowledgeModule_three: {
                if (!this.parent.knowledgeModule_three.isSelected()) {
                    this.parent.restore("knowledgeModule");
                    this.parent.knowledgeModule_three.setSelected(true);
                    this.parent.knowledgeModule_three_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.knowledgemodule = "函数";
                } else {
                    this.parent.restore("knowledgeModule");
                }
                break;
            }
            case R.id.knowledgeModule_four: {
                if (!this.parent.knowledgeModule_four.isSelected()) {
                    this.parent.restore("knowledgeModule");
                    this.parent.knowledgeModule_four.setSelected(true);
                    this.parent.knowledgeModule_four_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.knowledgemodule = "统计与函数";
                } else {
                    this.parent.restore("knowledgeModule");
                }
                break;
            }
            case R.id.knowledgeModule_five: {
                if (!this.parent.knowledgeModule_five.isSelected()) {
                    this.parent.restore("knowledgeModule");
                    this.parent.knowledgeModule_five.setSelected(true);
                    this.parent.knowledgeModule_five_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.knowledgemodule = "代数";
                } else {
                    this.parent.restore("knowledgeModule");
                }
                break;
            }
            // Error-source chips follow the knowledge-module pattern, calling
            // restore("errorSource") and writing errorsource.
            case R.id.errorSource_one: {
                if (!this.parent.errorSource_one.isSelected()) {
                    this.parent.restore("errorSource");
                    this.parent.errorSource_one.setSelected(true);
                    this.parent.errorSource_one_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorsource = "不限";
                } else {
                    // Deselecting leaves errorsource unchanged, so the earlier choice still goes
                    // with the next confirm.
                    this.parent.restore("errorSource");
                }
                break;
            }
            case R.id.errorSource_two: {
                if (!this.parent.errorSource_two.isSelected()) {
                    this.parent.restore("errorSource");
                    this.parent.errorSource_two.setSelected(true);
                    this.parent.errorSource_two_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorsource = "日常作业";
                } else {
                    this.parent.restore("errorSource");
                }
                break;
            }
            case R.id.errorSource_three: {
                if (!this.parent.errorSource_three.isSelected()) {
                    this.parent.restore("errorSource");
                    this.parent.errorSource_three.setSelected(true);
                    this.parent.errorSource_three_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorsource = "在线练习";
                } else {
                    this.parent.restore("errorSource");
                }
                break;
            }
            case R.id.errorSource_four: {
                if (!this.parent.errorSource_four.isSelected()) {
                    this.parent.restore("errorSource");
                    this.parent.errorSource_four.setSelected(true);
                    this.parent.errorSource_four_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorsource = "引导式学习";
                } else {
                    this.parent.restore("errorSource");
                }
                break;
            }
            // Error-reason chips follow the same pattern across six chips, calling
            // restore("errorReason") and writing errorreason.
            case R.id.errorReason_one: {
                if (!this.parent.errorReason_one.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_one.setSelected(true);
                    this.parent.errorReason_one_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "不限";
                } else {
                    // As with the other groups, deselecting does not clear errorreason.
                    this.parent.restore("errorReason");
                }
                break;
            }
            case R.id.errorReason_two: {
                if (!this.parent.errorReason_two.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_two.setSelected(true);
                    this.parent.errorReason_two_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "概念模糊";
                } else {
                    this.parent.restore("errorReason");
                }
                break;
            }
            case R.id.errorReason_three: {
                if (!this.parent.errorReason_three.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_three.setSelected(true);
                    this.parent.errorReason_three_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "审题不清";
                } else {
                    this.parent.restore("errorReason");
                }
                break;
            }
            case R.id.errorReason_four: {
                if (!this.parent.errorReason_four.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_four.setSelected(true);
                    this.parent.errorReason_four_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "思路不明确";
                } else {
                    this.parent.restore("errorReason");
                }
                break;
            }
            case R.id.errorReason_five: {
                if (!this.parent.errorReason_five.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_five.setSelected(true);
                    this.parent.errorReason_five_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "粗心大意";
                } else {
                    this.parent.restore("errorReason");
                }
                break;
            }
            case R.id.errorReason_six: {
                if (!this.parent.errorReason_six.isSelected()) {
                    this.parent.restore("errorReason");
                    this.parent.errorReason_six.setSelected(true);
                    this.parent.errorReason_six_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.errorreason = "运算错误";
                } else {
                    this.parent.restore("errorReason");
                }
                break;
            }

            // Mastery chips use the same toggle pattern over three levels and write mastery.
            case R.id.mastery_one: {
                if (!this.parent.mastery_one.isSelected()) {
                    this.parent.restore("mastery");
                    this.parent.mastery_one.setSelected(true);
                    this.parent.mastery_one_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.mastery = "较差";
                } else {
                    // Deselecting leaves mastery as it was.
                    this.parent.restore("mastery");
                }
                break;
            }
            case R.id.mastery_two: {
                if (!this.parent.mastery_two.isSelected()) {
                    this.parent.restore("mastery");
                    this.parent.mastery_two.setSelected(true);
                    this.parent.mastery_two_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.mastery = "一般";
                } else {
                    this.parent.restore("mastery");
                }
                break;
            }
            case R.id.mastery_three: {
                if (!this.parent.mastery_three.isSelected()) {
                    this.parent.restore("mastery");
                    this.parent.mastery_three.setSelected(true);
                    this.parent.mastery_three_text.setTextColor(this.parent.getColor(R.color.textblue));
                    this.parent.mastery = "良好";
                } else {
                    this.parent.restore("mastery");
                }
                break;
            }
            case R.id.error_book: {
                // The same fast-click guard as confirm prevents two delete requests or two dialog
                // openings from a single burst of taps.
                if (!ActivityUtils.isFastClick()) {
                    // Selected means at least one record was added on this screen. A tap then
                    // deletes every id in adderrorList with a single deleteErrorData call on a
                    // background thread.
                    if (this.parent.error_book.isSelected()) {
                        new Thread(() -> {
                            final String data = this.parent.viewMethod.deleteErrorData(this.parent.userId, this.parent.adderrorList);
                            // Only the reply "删除成功" shows a popup and clears adderrorList and the
                            // selection. Any other reply is silent.
                            if ("删除成功".equals(data)) {
                                this.parent.popupWindow(data);
                                // adderrorList is emptied in place by removing index 0 until its
                                // length is zero, so the same object keeps collecting ids from
                                // later adds.
                                while (this.parent.adderrorList.length() > 0) {
                                    this.parent.adderrorList.remove(0);
                                }
                                this.parent.runOnUiThread(() -> this.parent.error_book.setSelected(false));
                            }
                        }).start();
                    } else {
                        // An unselected book opens the label dialog; the record itself is added
                        // only when label_dialog_confirm is pressed.
                        this.parent.label_dialog.setVisibility(View.VISIBLE);
                        // Returning true consumes touches that reach the dialog background, so
                        // views behind it do not react while it is open.
                        this.parent.label_dialog.setOnTouchListener(new View.OnTouchListener() {
                            @SuppressLint("ClickableViewAccessibility")
                            @Override
                            public boolean onTouch(final View v, final MotionEvent event) {
                                return true;
                            }
                        });
                        this.parent.dialog_label_other.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            // Ids with no case above are ignored.
            default:
                break;
        }
    }

}
