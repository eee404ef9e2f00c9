/*
 * Holds one history row: three display values fixed at construction, plus classid and
 * examinationName filled in afterward by setters.
 */
package com.ralvirix.review.pingceji.recycler;

/**
 * One graded examination of a class in the evaluation history.
 */
public class HistoryData {
    final String className, studentNum, creatTime;
    /**
     * Both stay null if their setters are never called.
     */
    String classid, examinationName;

    public HistoryData(String className, String studentNum, String creatTime) {
        this.className = className;
        this.studentNum = studentNum;
        this.creatTime = creatTime;
    }

    public void setClassid(String classid) {
        this.classid = classid;
    }

    public void setExaminationName(String examinationName) {
        this.examinationName = examinationName;
    }
}
