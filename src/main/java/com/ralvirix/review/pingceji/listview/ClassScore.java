package com.ralvirix.review.pingceji.listview;

/**
 * One row of the class's knowledge mastery: the question, its knowledge points and the rate.
 */
public class ClassScore {
    final String question, knowledge, rate;

    public ClassScore(String question, String knowledge, String rate) {
        this.question = question;
        this.knowledge = knowledge;
        this.rate = rate;
    }
}
