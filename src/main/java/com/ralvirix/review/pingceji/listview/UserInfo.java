package com.ralvirix.review.pingceji.listview;

/**
 * One student of a class: the account id (userid), the name and the student number.
 */
public class UserInfo {
    final String userid, studentName, studentId;

    public UserInfo(String userid, String studentName, String studentId) {
        this.userid = userid;
        this.studentName = studentName;
        this.studentId = studentId;
    }
}
