/*
 * Main home screen of the app. On creation it sets up the HTTP client and crash handler, binds the
 * views, fills in the name and avatar from stored user info, and shows the module rows that match
 * the user's status. For tourists it also fetches a remaining-trial count on a background thread;
 * that count (num) gates the camera-based tiles, which open a login prompt instead when it is
 * exactly 0. A single shared click listener sends each tile to its activity, setting static
 * AndroidConfig fields first where needed. A first back press arms a two-second window in which a
 * second press exits; an auto-scrolling picture dialog and a server-selection dialog are also
 * built here.
 */
package com.ralvirix.review;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.AndroidConfig;
import com.ralvirix.common.MathMsgHeadUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.connection.HttpCommunication;
import com.ralvirix.connection.RequestAddress;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.error.ErrorBookActivity;
import com.ralvirix.review.history.HistoryActivity;
import com.ralvirix.review.pingceji.qrCode.QRActivity.CaptureActivity;
import com.ralvirix.review.selfStart.CrashHandler;
import com.ralvirix.review.user.LoginActivity;
import com.ralvirix.review.user.classManagement.ClassGradeMainActivity;
import com.ralvirix.review.user.prepare.PrepareLessonsActivity;
import com.bumptech.glide.Glide;
import com.tendcloud.tenddata.TalkingDataSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
	/**
	 * Static so it outlives a single instance. The first back press sets it, and it is cleared by
	 * the timer task after 2000 ms or by onDestroy.
	 */
	private static Boolean isQuit = false;
	private String TAG = "MainActivity";
	private Context context;
	private Button btn_QRCode;
	private TextView my_name;
	private TextView grade;
	private LinearLayout parent_model1;
	private LinearLayout student_model_1;
	private LinearLayout student_model_2;
	private LinearLayout teacher_model_1;
	private LinearLayout teacher_model_2;
	private ImageView main_head;
	private ImageView parent_main;
	private TextView experience_text;
	private RelativeLayout experience_img;
	private ImageView capacity_analysis;
	private ImageView textbook_analysis;
	private ImageView guide_study;
	private ImageView examination_analysis;
	private RelativeLayout history;
	private RelativeLayout login;
	private RelativeLayout test;
	private ImageView error_review;
	private ImageView section_exercise;
	private ImageView section_test;
	private ImageView correct;
	private LinearLayout ll_dots;
	private ImageView teacher_study;
	private ImageView teacher_test;
	private ImageView teacher_prepare;
	private ImageView teacher_exercise;
	private ImageView teacher_classwork;

	Intent intent = null;
	private Dialog dialog;
	/**
	 * One Timer runs every back-press reset task. onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * The same scale is passed to both getResources and attachBaseContext, so the resources and
	 * the base context agree on font size.
	 */
	static float fontScale = 1;

	/**
	 * Remaining tourist trials. -1 means the user is not a tourist or the count has not arrived
	 * yet. Only the server response writes a real count, and needToLogin is true only when it is
	 * 0.
	 */
	private int num = -1;

	/**
	 * Holds one page view per image, appended in DialogShowViewPager. The adapter reads it at
	 * position % 4, so only indices 0..3 are used.
	 */
	ArrayList<ImageView> imageViews = new ArrayList<>();
	private TextView viewpager_tv;
	/**
	 * Its length (4) drives the adapter modulo, the number of dots added and the index passed to
	 * changeTextAndDot.
	 */
	private int[] imageResIds = new int[]{
			R.drawable.img_explain_1,
			R.drawable.img_explain_2,
			R.drawable.img_explain_3,
			R.drawable.img_explain_4
	};
	/**
	 * Indexed by the same 0..3 index as imageResIds, so both arrays must keep the same length.
	 */
	private String[] descs = new String[]{
			"第一页", "第二页", "第三页", "第四页"
	};
	private ViewPager viewpager_vp;
	/**
	 * Message 1 drives the auto-scroll loop: each one moves the pager one item forward and posts
	 * the next one 3000 ms later. The touch listener removes pending messages on down and move and
	 * reposts on up; onDestroy removes them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					//1、获取Viewpager当前的位置
					int currentItem = viewpager_vp.getCurrentItem();
					// getCount is Integer.MAX_VALUE and the pager starts near the middle, so
					// stepping forward has about a billion items of room before the end.
					currentItem++;
					//2、+1，重新赋值给Viewpager当前的条目
					viewpager_vp.setCurrentItem(currentItem);
					//3、在发一个延时消息  形成循环	
					sendEmptyMessageDelayed(1, 3000);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of savedInstanceState means the framework restores no saved view or
		// fragment state on recreation.
		super.onCreate(null);
		// The base context is used for intents, Glide and the UserCommon reads throughout this
		// class.
		context = this.getBaseContext();
		ActivityUtils.hideNavKey(this.getWindow());
		setContentView(R.layout.main_activity_new);
		// The client must be ready before getTouristNum below posts its request.
		HttpCommunication.initClient();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		// initview must run first, because initUser, loadhead and getTouristNum all write to the
		// views it looks up.
		initview();
		initUser();
		loadhead();
		getTouristNum();
		ActivityCollector.addActivity(MainActivity.this);
		AndroidConfig.control = UserCommon.getControl(context);
	}

	/**
	 * Sets the avatar from the stored headPortrait value. A JSONException, such as a missing key,
	 * is printed and leaves the view unchanged.
	 */
	private void loadhead() {

		JSONObject jsonObj = null;
		try {
			jsonObj = UserCommon.getUserInfo(context);

			// org.json returns the string "null" for a JSON null. Both that and an empty string
			// fall back to the bundled default avatar; any other value is loaded by Glide as an
			// image source.
			if (jsonObj.getString("headPortrait").equals("null") || jsonObj.getString("headPortrait").equals("")) {
				main_head.setBackgroundResource(R.drawable.img_touxiang);
			} else {
				Glide.with(context).load(jsonObj.getString("headPortrait")).into(main_head);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets every module row to GONE and the three shared tiles to VISIBLE, so repeated calls
	 * from onRestart start from the same state. It then shows the rows for the current status.
	 * Statuses 0 and 1 show the student rows, 2 the teacher rows, and 3 the parent rows. Any other
	 * value leaves all rows hidden.
	 */
	private void MakeuserStatusUI() {


		student_model_1.setVisibility(View.GONE);
		student_model_2.setVisibility(View.GONE);
		teacher_model_1.setVisibility(View.GONE);
		teacher_model_2.setVisibility(View.GONE);
		parent_main.setVisibility(View.GONE);
		parent_model1.setVisibility(View.GONE);
		textbook_analysis.setVisibility(View.VISIBLE);
		section_test.setVisibility(View.VISIBLE);
		correct.setVisibility(View.VISIBLE);
		switch (SelectIdentityActivity.userStatus) {
			case 1:
			case 0://学生

				student_model_1.setVisibility(View.VISIBLE);
				student_model_2.setVisibility(View.VISIBLE);
				break;
			case 2://老师

				// INVISIBLE rather than GONE keeps the tile's slot, so the layout of the
				// neighbouring tiles does not shift.
				textbook_analysis.setVisibility(View.INVISIBLE);

				section_test.setVisibility(View.INVISIBLE);
				teacher_model_1.setVisibility(View.VISIBLE);
				teacher_model_2.setVisibility(View.VISIBLE);


				break;


			case 3://家长

				parent_main.setVisibility(View.VISIBLE);
				parent_model1.setVisibility(View.VISIBLE);

				// Parents lose the correction tile entirely; GONE removes its space too.
				correct.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public Resources getResources() {
		// Every resource lookup goes through ActivityUtils with the shared fontScale.
		return ActivityUtils.getResources(this, super.getResources(), fontScale);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the incoming context before it is attached, so the scaled configuration applies
		// from the start.
		super.attachBaseContext(ActivityUtils.attachBaseContext(newBase, fontScale));
	}


	/**
	 * Only when stored info has a nickname does it set haveUser, the name, the grade text and
	 * userStatus. Otherwise userStatus keeps whatever static value it already had. Status comes
	 * from the first element of the userStatus array and defaults to 0 when that key is absent.
	 */
	private void initUser() {
		JSONObject uinfo = null;
		try {
			uinfo = UserCommon.getUserInfo(context);
			if (null != uinfo && uinfo.has("nickname")) {
				AndroidConfig.haveUser = true;
				my_name.setText(uinfo.getString("nickname"));
				// The grade view is hidden regardless of the text set below.
				grade.setVisibility(View.GONE);

				// A stored grade of the string "null" shows a fixed grade label; any real grade
				// clears the text.
				if ("null".equals(uinfo.getString("grade"))) {
					grade.setText("七年级");
				} else {
					grade.setText("");
				}
				if (uinfo.has("userStatus"))
					SelectIdentityActivity.userStatus = uinfo.getJSONArray("userStatus").getJSONObject(0).getInt("status");
				else
					SelectIdentityActivity.userStatus = 0;
			}
			// This is called from onCreate and onRestart on the main thread, so the runnable runs
			// immediately. It runs even when there is no nickname, but not when a JSONException
			// skipped past it.
			runOnUiThread(() -> {
				MakeuserStatusUI();
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Looks up every view and attaches the one shared onClickListener to each clickable tile. Then
	 * it sets the starting visibility.
	 */
	private void initview() {
		main_head = findViewById(R.id.main_head);
		correct = findViewById(R.id.correct);
		teacher_study = findViewById(R.id.teacher_study);
		teacher_test = findViewById(R.id.teacher_test);
		teacher_prepare = findViewById(R.id.teacher_prepare);
		teacher_exercise = findViewById(R.id.teacher_exercise);
		teacher_classwork = findViewById(R.id.teacher_classwork);
		teacher_study.setOnClickListener(onClickListener);
		teacher_test.setOnClickListener(onClickListener);
		teacher_prepare.setOnClickListener(onClickListener);
		teacher_exercise.setOnClickListener(onClickListener);
		teacher_classwork.setOnClickListener(onClickListener);

		parent_model1 = findViewById(R.id.parent_model1);
		parent_main = findViewById(R.id.parent_main);
		student_model_1 = findViewById(R.id.student_model_1);
		student_model_2 = findViewById(R.id.student_model_2);
		teacher_model_1 = findViewById(R.id.teacher_model_1);
		teacher_model_2 = findViewById(R.id.teacher_model_2);
		experience_text = findViewById(R.id.experience_text);
		experience_img = findViewById(R.id.experience_img);
		capacity_analysis = findViewById(R.id.capacity_analysis);
		textbook_analysis = findViewById(R.id.textbook_analysis);
		examination_analysis = findViewById(R.id.examination_analysis);
		history = findViewById(R.id.history);
		login = findViewById(R.id.login);
		test = findViewById(R.id.test);
		my_name = findViewById(R.id.my_name);
		grade = findViewById(R.id.grade);
		btn_QRCode = findViewById(R.id.btn_QRCode);
		btn_QRCode.setOnClickListener(onClickListener);
		error_review = findViewById(R.id.error_review);
		error_review.setOnClickListener(onClickListener);
		section_exercise = findViewById(R.id.section_exercise);
		section_exercise.setOnClickListener(onClickListener);
		section_test = findViewById(R.id.section_test);
		section_test.setOnClickListener(onClickListener);

		guide_study = findViewById(R.id.guide_study);
		guide_study.setOnClickListener(onClickListener);


		correct.setOnClickListener(onClickListener);
		capacity_analysis.setOnClickListener(onClickListener);
		textbook_analysis.setOnClickListener(onClickListener);
		examination_analysis.setOnClickListener(onClickListener);
		history.setOnClickListener(onClickListener);
		login.setOnClickListener(onClickListener);
		test.setOnClickListener(onClickListener);


		// The test and QR buttons start hidden, so their click cases fire only if something makes
		// them visible.
		test.setVisibility(View.GONE);

		btn_QRCode.setVisibility(View.GONE);
		error_review.setVisibility(View.VISIBLE);
		section_exercise.setVisibility(View.VISIBLE);
		section_test.setVisibility(View.VISIBLE);
		guide_study.setVisibility(View.VISIBLE);
	}

	/**
	 * Refreshes the user info and trial count when returning from other screens, for example after
	 * logging in. The avatar is not reloaded here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		initUser();
		getTouristNum();
	}

	/**
	 * Shows a non-cancelable message dialog. Its confirm button opens LoginActivity and its close
	 * button only dismisses it. Each call overwrites the shared dialog field.
	 */
	private void DialogShow(String str) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new Dialog(MainActivity.this, R.style.mydialog);
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.dialog_tips);
				ImageView imageView = dialog.findViewById(R.id.dialogImg);
				imageView.setImageResource(R.drawable.img_shibie_temp);
				TextView textView = dialog.findViewById(R.id.dialogText);
				TextView btn_text = dialog.findViewById(R.id.dialog_btn_text);
				btn_text.setText("确定");
				textView.setVisibility(View.VISIBLE);
				textView.setText(str);
				View.OnClickListener listener = view -> {
					if (view.getId() == R.id.dialogButton) {
						intent = new Intent(context, LoginActivity.class);
						startActivity(intent);
						dialog.dismiss();
					} else if (view.getId() == R.id.guanbi) {
						Log.e(TAG, "关闭");
						dialog.dismiss();
					}
				};
				dialog.findViewById(R.id.guanbi).setOnClickListener(listener);
				dialog.findViewById(R.id.dialogButton).setOnClickListener(listener);
				dialog.show();
			}
		});

	}

	/**
	 * Builds the picture dialog. It creates one ImageView and one dot per image, then sets the
	 * adapter and page listener, jumps to the starting item, starts the 3000 ms auto-scroll and
	 * installs the touch listener that pauses it.
	 */
	private void DialogShowViewPager() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new Dialog(MainActivity.this, R.style.mydialog);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_viewpager);
				ll_dots = dialog.findViewById(R.id.ll_dots);
				viewpager_vp = dialog.findViewById(R.id.viewpager_vp);
				viewpager_tv = dialog.findViewById(R.id.viewpager_tv);

				for (int i = 0; i < imageResIds.length; i++) {
					//初始化选中的颜色
					ImageView imageView = new ImageView(context);
					imageView.setBackgroundResource(imageResIds[i]);
					imageViews.add(imageView);
					//点
					dot();
				}
				viewpager_vp.setAdapter(new Myadapter());
				viewpager_vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					//页面滑动
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
						//设置描述和设置选中的点
						int currentItem = viewpager_vp.getCurrentItem();
						//获取索引
						int index = currentItem % imageResIds.length;
						changeTextAndDot(index);

						Log.d("aaa", "onPageScrolled: Position-" + position + " positionOffset-" + positionOffset + " positionOffsetPixels-" + positionOffsetPixels);
					}

					//页面被选中
					@Override
					public void onPageSelected(int position) {
						Log.d("aaa", "onPageSelected: position" + position);
					}

					//页面滑动状态发生改变
					@Override
					public void onPageScrollStateChanged(int state) {
						Log.d("aaa", "onPageScrollStateChanged: state" + state);
					}
				});
				//把ViewPager设置到最大值的中间某一个位置
				int item = 1073741820;  //从一个位置开始，开始位置是中间那个值，且是数组长度的整数倍
				viewpager_vp.setCurrentItem(item);

				// The first automatic advance comes 3 s after the dialog opens.
				handler.sendEmptyMessageDelayed(1, 3000);
				ViewPagerTouchEvent();
				dialog.show();
			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Builds the server-selection dialog. It highlights the entry matching RequestAddress.url; a
	 * click rewrites url and urlPath and recolours the rows so only the chosen one is blue. If the
	 * current url matches no case, no row starts highlighted.
	 */
	private void showAlterDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialog = new Dialog(MainActivity.this, R.style.mydialog);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.dialog_test);
				TextView text_zero = dialog.findViewById(R.id.text_zero);
				TextView text_one = dialog.findViewById(R.id.text_one);
				TextView text_two = dialog.findViewById(R.id.text_two);
				TextView text_three = dialog.findViewById(R.id.text_three);
				TextView text_four = dialog.findViewById(R.id.text_four);
				TextView text_five = dialog.findViewById(R.id.text_five);
				switch (RequestAddress.url) {
					case "192.168.3.20":
						text_zero.setTextColor(getColor(R.color.textblue));
						break;
					case "192.168.3.30":
						text_one.setTextColor(getColor(R.color.textblue));

						break;
					case "203.0.113.10":
						text_two.setTextColor(getColor(R.color.textblue));
						break;
					case "192.168.3.60":
						text_three.setTextColor(getColor(R.color.textblue));
						break;
					case "203.0.113.20":
						text_four.setTextColor(getColor(R.color.textblue));
						break;
					case "203.0.113.30":
						text_five.setTextColor(getColor(R.color.textblue));
						break;
				}
				View.OnClickListener clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Each branch sets url before urlPath, because urlPath is built from the
						// new url with a fixed scheme and port. Both are static fields, so the
						// choice persists after the dialog closes.
						if (view.getId() == R.id.btn_zero) {
							RequestAddress.url = "192.168.3.20";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblue));
							text_one.setTextColor(getColor(R.color.textblack));
							text_two.setTextColor(getColor(R.color.textblack));
							text_three.setTextColor(getColor(R.color.textblack));
							text_four.setTextColor(getColor(R.color.textblack));
							text_five.setTextColor(getColor(R.color.textblack));
						} else if (view.getId() == R.id.btn_one) {
							RequestAddress.url = "192.168.3.30";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblack));
							text_one.setTextColor(getColor(R.color.textblue));
							text_two.setTextColor(getColor(R.color.textblack));
							text_three.setTextColor(getColor(R.color.textblack));
							text_four.setTextColor(getColor(R.color.textblack));
							text_five.setTextColor(getColor(R.color.textblack));
						} else if (view.getId() == R.id.btn_two) {
							RequestAddress.url = "203.0.113.10";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblack));
							text_one.setTextColor(getColor(R.color.textblack));
							text_two.setTextColor(getColor(R.color.textblue));
							text_three.setTextColor(getColor(R.color.textblack));
							text_four.setTextColor(getColor(R.color.textblack));
							text_five.setTextColor(getColor(R.color.textblack));
						} else if (view.getId() == R.id.btn_three) {
							RequestAddress.url = "192.168.3.60";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblack));
							text_one.setTextColor(getColor(R.color.textblack));
							text_two.setTextColor(getColor(R.color.textblack));
							text_three.setTextColor(getColor(R.color.textblue));
							text_four.setTextColor(getColor(R.color.textblack));
							text_five.setTextColor(getColor(R.color.textblack));
						} else if (view.getId() == R.id.btn_four) {
							RequestAddress.url = "203.0.113.20";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblack));
							text_one.setTextColor(getColor(R.color.textblack));
							text_two.setTextColor(getColor(R.color.textblack));
							text_three.setTextColor(getColor(R.color.textblack));
							text_four.setTextColor(getColor(R.color.textblue));
							text_five.setTextColor(getColor(R.color.textblack));
						} else if (view.getId() == R.id.btn_five) {
							RequestAddress.url = "203.0.113.30";
							RequestAddress.urlPath = "http://" + RequestAddress.url + ":8041";
							text_zero.setTextColor(getColor(R.color.textblack));
							text_one.setTextColor(getColor(R.color.textblack));
							text_two.setTextColor(getColor(R.color.textblack));
							text_three.setTextColor(getColor(R.color.textblack));
							text_four.setTextColor(getColor(R.color.textblack));
							text_five.setTextColor(getColor(R.color.textblue));
						}
					}
				};
				dialog.findViewById(R.id.btn_one).setOnClickListener(clickListener);
				dialog.findViewById(R.id.btn_zero).setOnClickListener(clickListener);
				dialog.findViewById(R.id.btn_three).setOnClickListener(clickListener);
				dialog.findViewById(R.id.btn_five).setOnClickListener(clickListener);
				dialog.findViewById(R.id.btn_two).setOnClickListener(clickListener);
				dialog.findViewById(R.id.btn_four).setOnClickListener(clickListener);
				// The first entry gets its listener before being hidden, so it stays wired but
				// cannot be tapped.
				dialog.findViewById(R.id.btn_zero).setVisibility(View.GONE);
				dialog.show();
			}
		});

	}

	/**
	 * Endless pager adapter. A huge count, combined with a modulo map onto the four views, makes
	 * the four pictures repeat in both directions.
	 */
	private class Myadapter extends PagerAdapter {

		@Override
		public int getCount() {
			//返回一个比较大的值，目的是实现无限循环
			//	ViewPager的特点，当加载的条目是第一个或者是最后一个的时候，再滑动就没有反应了
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			// Identity comparison works because instantiateItem returns the view itself as the
			// page key.
			return view == object;
		}

		//创建条目
		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position) {
			//position可以理解为所有条目，对数组的长度取余
			ImageView imageView = imageViews.get(position % imageResIds.length);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
			// Removing the view frees it to be added again when its index comes round.
			container.removeView((View) object);
		}
	}

	/**
	 * Only the back key is handled. The first press shows a prompt, arms isQuit and schedules its
	 * reset 2000 ms later; a second press inside that window finishes all collected activities and
	 * ends the process. It never calls super and returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isQuit) {
				isQuit = true;
				ActivityUtils.popupWindow("再按一次返回键退出程序", this);
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						isQuit = false;
					}
				};
				// After 2000 ms the flag clears, so the next back press starts over with the
				// prompt.
				timer.schedule(task, 2000);
			} else {
				ActivityCollector.finishAll();
				System.exit(0);
			}
		}
		return false;
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		super.onPointerCaptureChanged(hasCapture);
	}

	/**
	 * Tourists get a background thread that builds a request, wraps it with
	 * MathMsgHeadUtils.createAppMsg and posts it to the app centre endpoint with the user id in
	 * the query.
	 */
	private void getTouristNum() {
		// Only tourists fetch a remaining count. For everyone else num is reset to -1 and the
		// experience badge is hidden.
		if (!UserCommon.getIsTourist(context)) {
			num = -1;
			experience_img.setVisibility(View.GONE);
			return;
		}
		// Kept only so the response log can report the elapsed time.
		long startTime = System.currentTimeMillis();    //获取开始时间
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("cmd", "userInfo");
					json.put("type", "getUserTouristNum");
					json.put("userid", UserCommon.getUserId(context));
					JSONObject data = MathMsgHeadUtils.createAppMsg("GeneralAddvalue", json);

					HttpCommunication.postBody("/app/mathAppCenterApi?userid=" + UserCommon.getUserId(context), data.toString(), new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							// On failure num keeps its previous value, so the gating continues to
							// use the last known count.
							Log.e("获取用户次数失败", "");
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							String responseStr = response.body().string();
							try {
								Log.e("获取游客剩余次数时间: ", (System.currentTimeMillis() - startTime) + responseStr);
								JSONObject jsonObject = new JSONObject(responseStr);
								// A reply without resultcode is ignored silently, as is any code
								// other than "200".
								if (!jsonObject.has("resultcode")) return;

								if ("200".equals(jsonObject.getString("resultcode"))) {
									// For example, data 3 shows a count of 3 and leaves the tiles
									// open. Data 0 makes needToLogin true, so the gated tiles show
									// the login prompt.
									num = jsonObject.getJSONObject("content").getInt("data");
									// The callback runs off the main thread, so the view changes
									// are posted back to the UI thread.
									runOnUiThread(() -> {
										experience_text.setText("本日剩余体验\n次数:" + num + "次");
										experience_img.setVisibility(View.VISIBLE);
									});

								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Handles every tile in one place, and acts only when ActivityUtils.isFastClick() returns
	 * false. Where a target reads static AndroidConfig fields, they are set before startActivity
	 * so they are in place when it opens.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			int id = view.getId();
			if (!ActivityUtils.isFastClick()) {
				switch (id) {
					case R.id.error_review:
						Intent intent1 = new Intent(context, ErrorBookActivity.class);
						// The extra carries the needToLogin result, true only when num is 0.
						intent1.putExtra("isCorrect", needToLogin());
						startActivity(intent1);
						break;
					case R.id.correct:
						// Correction, solving and exam analysis share this gate. Only a count of
						// exactly 0 blocks them, so -1 and any positive count pass.
						if (needToLogin()) {
							DialogShow("体验次数已用完，请登录注册获取免费次数");
						} else {
							AndroidConfig.processType = "subTypeCorrect";
							Intent intent = new Intent(context, CameraActivity.class);
							TalkingDataSDK.onEvent(context, "点击进入批改业务", new HashMap<>());
							startActivity(intent);
						}

						break;
					case R.id.history:
						Intent intent = new Intent(context, HistoryActivity.class);
						startActivity(intent);
						TalkingDataSDK.onEvent(context, "点击进入历史记录业务", new HashMap<>());
						break;
					case R.id.guide_study://个性化讲解
						// Guide study and textbook analysis take the same route with the same type
						// and extra.
						AndroidConfig.AtlasType = "general";
						Intent intent4 = new Intent(context, MainAtlasActivity.class);
						intent4.putExtra("type", "atlas");
						startActivity(intent4);
						TalkingDataSDK.onEvent(context, "点击进入个性化业务", new HashMap<>());
						break;
					case R.id.textbook_analysis://个性化讲解
						AndroidConfig.AtlasType = "general";
						Intent intent5 = new Intent(context, MainAtlasActivity.class);
						intent5.putExtra("type", "atlas");
						startActivity(intent5);
						TalkingDataSDK.onEvent(context, "点击进入个性化业务", new HashMap<>());
						break;
					case R.id.section_exercise:
						AndroidConfig.AtlasType = "chapterexercise";
						Intent intent2 = new Intent(context, MainAtlasActivity.class);
						startActivity(intent2);

						break;
					case R.id.section_test:
						AndroidConfig.AtlasType = "chaptertest";
						Intent intent6 = new Intent(context, MainAtlasActivity.class);
						startActivity(intent6);

						break;
					case R.id.capacity_analysis:
						if (needToLogin()) {
							DialogShow("体验次数已用完，请登录注册获取免费次数");
						} else {
							AndroidConfig.processType = "subTypeSolve";
							TalkingDataSDK.onEvent(context, "点击进入解题业务", new HashMap<>());
							Intent intent3 = new Intent(context, CameraActivity.class);
							startActivity(intent3);
						}
						break;
					case R.id.examination_analysis://考试分析
					// The teacher exam tile falls through to the exam-analysis branch and gets the
					// same gate and processType.
					case R.id.teacher_test://教师我要考试
						if (needToLogin()) {
							DialogShow("体验次数已用完，请登录注册获取免费次数");
						} else {
							AndroidConfig.processType = "subTypeAnalysis";
							Intent intent3 = new Intent(context, CameraActivity.class);
							TalkingDataSDK.onEvent(context, "点击进入试卷业务", new HashMap<>());
							startActivity(intent3);
						}
						break;
					case R.id.teacher_exercise://随堂练习
						// Both teacher work tiles set the same prepare value; only the
						// initiateType extra tells the two kinds of work apart.
						AndroidConfig.prepare = "releaseWork";
						Intent intent31 = new Intent(context, ClassGradeMainActivity.class);
						intent31.putExtra("initiateType","随堂练习");

						startActivity(intent31);
						break;

					case R.id.teacher_classwork://课后作业
						AndroidConfig.prepare = "releaseWork";
						Intent intent32 = new Intent(context, ClassGradeMainActivity.class);
						intent32.putExtra("initiateType","课后作业");

						startActivity(intent32);
						break;
					case R.id.btn_QRCode:
						// haveUser is set only by initUser when stored info has a nickname.
						if (AndroidConfig.haveUser) {
							Intent intent3 = new Intent(context, CaptureActivity.class);
							startActivity(intent3);

						} else {
							Intent intent3 = new Intent(context, LoginActivity.class);
							startActivity(intent3);
						}
						break;
					case R.id.test:
						showAlterDialog();
						break;


					case R.id.teacher_prepare://我的备课
						Intent intent7 = new Intent(context, PrepareLessonsActivity.class);
						AndroidConfig.prepare = "prepare";
						startActivity(intent7);
						break;
					case R.id.teacher_study://我要上课
						ActivityUtils.popupWindow("敬请期待", MainActivity.this);
						break;
					case R.id.login:
						Intent mainUserActivity = new Intent(context, MainUserActivity.class);
						startActivity(mainUserActivity);
						break;
				}
			}

		}
	};

	/**
	 * True only at exactly 0. The -1 that means not a tourist or not yet fetched never blocks.
	 */
	private boolean needToLogin() {
		return num == 0;
	}

	/**
	 * Adds one dot to ll_dots. LayoutParams sizes are in pixels, so the dot is 8×8 px with an 8 px
	 * left gap.
	 */
	public void dot() {
		//初始化未选中的颜色
		View dot = new View(context);
		dot.setBackgroundResource(R.drawable.corner_10_white_3_transparent);//透明
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(8, 8);
		layoutParams.leftMargin = 8;
		dot.setLayoutParams(layoutParams);
		ll_dots.addView(dot);
	}


	/**
	 * Expects position to be 0..3 and ll_dots to hold at least four children. For example,
	 * position 2 shows descs[2] and gives child 2 the first drawable and the others the second.
	 */
	public void changeTextAndDot(int position) {

		//设置描述文件
		viewpager_tv.setText(descs[position]);
		//设置选中点
		for (int i = 0; i < imageResIds.length; i++) {
			ll_dots.getChildAt(i).setBackgroundResource(i == position ? R.drawable.corner_10_white_3_transparent : R.drawable.round_blue_transparent);
		}
	}

	public void ViewPagerTouchEvent() {
		// Pauses auto-scroll while a finger is down or moving and restarts the 3000 ms countdown
		// on release.
		viewpager_vp.setOnTouchListener((view, motionEvent) -> {
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:         //按下事件
					handler.removeMessages(1);            //按住不动就停止
					break;
				case MotionEvent.ACTION_MOVE:         //移动事件
					handler.removeMessages(1);            //移动也停止
					break;
				case MotionEvent.ACTION_UP:         //抬起事件
					handler.sendEmptyMessageDelayed(1, 3000);   //开始计时
					break;
			}
			return false;     //如果返回true表示消耗了这个事件，后面的OnClick就收不到了，设为false就可以移动时有监听，抬起按住触发OnClick时间
		});
	}

	/**
	 * Stops pending auto-scroll messages and the back-press timer, and resets the static isQuit so
	 * a later instance starts unarmed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeMessages(1);
		timer.cancel();
		isQuit = false;
	}
}
