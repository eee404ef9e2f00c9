package com.ralvirix.review.pingceji.spinner;

/**
 * A class in the history filter: its id (empty for the "choose a class" entry) and its name.
 */
public class ClassInfo {
    private final String classid, className;

    public ClassInfo(String classid, String className) {
        this.classid = classid;
        this.className = className;
    }

    public String getClassid() {
        return classid;
    }

    public String getClassName() {
        return className;
    }
}
