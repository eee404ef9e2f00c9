package com.ralvirix.review.pingceji.listview;

/**
 * One knowledge point of a student's study report: its name, the student's mastery and two
 * reference values shown beside it.
 */
public class KnowledgeMastery {
    final String predicate, averMastery, first, second;

    public KnowledgeMastery(String predicate, String averMastery, String first, String second) {
        this.predicate = predicate;
        this.averMastery = averMastery;
        this.first = first;
        this.second = second;
    }
}
