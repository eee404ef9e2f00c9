package com.ralvirix.review.user.persondetails;

import com.ralvirix.review.R;

/** Edits the user's school and sends it with updateUserInfo, as UserNameActivity sends the name. */
public class SchoolActivity extends UserNameActivity {
    public SchoolActivity() {
        key = "school";
        empty = "学校不能为空";
        failed = "修改学校失败";
        layout = R.layout.activity_my_school;
        editId = R.id.school_edit;
        backId = R.id.schoolback;
        finishId = R.id.school_finish;
    }
}
