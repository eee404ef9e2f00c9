/*
 * Shows twelve grade options as text views and highlights the one the user taps, keeping at most
 * one option highlighted. The field sign always points at the option that last received the
 * highlight. Each tap returns sign to the plain dust background, paints the tapped option light
 * blue, and then moves sign to it. The choice is not saved or sent anywhere; leaving the screen
 * with the back row or the back key simply finishes the activity.
 */
package com.ralvirix.review.user.persondetails;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.review.R;

public class GradeActivity extends AppCompatActivity {
    private RelativeLayout gradeback;
    /**
     * sign is not its own view but a reference to whichever of the twelve options is currently
     * marked; the other fields are the option views themselves.
     */
    private TextView one,two,three,four,five,six,seven,eight,nine,ten,eleven,twelve,sign;
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_grade);
        initview();
        ActivityCollector.addActivity(GradeActivity.this);
    }

    private void initview(){
        gradeback=findViewById(R.id.gradeback);
        // The back row shares one listener with all twelve options, and the switch tells them
        // apart by view id.
        gradeback.setOnClickListener(onClickListener);
        one=findViewById(R.id.one);
        one.setOnClickListener(onClickListener);
        two=findViewById(R.id.two);
        two.setOnClickListener(onClickListener);
        three=findViewById(R.id.three);
        three.setOnClickListener(onClickListener);
        four=findViewById(R.id.four);
        four.setOnClickListener(onClickListener);
        five=findViewById(R.id.five);
        five.setOnClickListener(onClickListener);
        six=findViewById(R.id.six);
        six.setOnClickListener(onClickListener);
        seven=findViewById(R.id.seven);
        seven.setOnClickListener(onClickListener);
        eight=findViewById(R.id.eight);
        eight.setOnClickListener(onClickListener);
        nine=findViewById(R.id.nine);
        nine.setOnClickListener(onClickListener);
        ten=findViewById(R.id.ten);
        ten.setOnClickListener(onClickListener);
        eleven=findViewById(R.id.eleven);
        eleven.setOnClickListener(onClickListener);
        twelve=findViewById(R.id.twelve);
        twelve.setOnClickListener(onClickListener);
        // sign starts at option one without changing its background, so the first tap on any
        // option resets option one to the dust background whatever the layout gave it.
        sign=one;
    }

    /**
     * Every option case follows the same steps: reset sign to the dust background, highlight the
     * tapped view, then move sign to the tapped view.
     */
    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids that match no case, such as a view added to the layout without a case here, fall
            // through and do nothing.
            switch (v.getId()){
                case R.id.gradeback:
                    goBack();
                    break;
                case R.id.one:
                    // For example, with sign on one, tapping three paints one dust, paints three
                    // blue and sets sign to three. Tapping the option that is already marked
                    // resets it and then paints it again, so it stays highlighted.
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    one.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=one;
                    break;
                case R.id.two:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    two.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                   // After this, a later tap resets two, because two is now the option that sign
                   // points at.
                   sign=two;
                    break;
                case R.id.three:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    three.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=three;
                    break;
                case R.id.four:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    four.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=four;
                    break;
                case R.id.five:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    five.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    // The same reset, paint and move order holds for every option; painting before
                    // the reset would wipe out the highlight whenever the tapped option is already
                    // sign.
                    sign=five;
                    break;
                case R.id.six:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    six.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=six;
                    break;
                case R.id.seven:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    seven.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=seven;
                    break;
                case R.id.eight:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    eight.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=eight;
                    break;
                case R.id.nine:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    nine.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=nine;
                    break;
                case R.id.ten:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    ten.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=ten;
                    break;
                case R.id.eleven:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    eleven.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    sign=eleven;
                    break;
                case R.id.twelve:
                    sign.setBackground(getDrawable(R.drawable.corner_20_dust));
                    twelve.setBackground(getDrawable(R.drawable.corner_5_littleblue));
                    // twelve is the last option; a thirteenth would need its own field, a lookup
                    // in initview and a matching case here.
                    sign=twelve;
                    break;
            }
        }
    };

    private void goBack(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the screen through goBack; repeated events while the key
        // is held fall to the default handling.
        if((keyCode == KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0){
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
