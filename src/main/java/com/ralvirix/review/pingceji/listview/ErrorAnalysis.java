package com.ralvirix.review.pingceji.listview;

/**
 * One row of the error analysis: the question and the knowledge point behind the error.
 */
public class ErrorAnalysis {
    final String question, knowledge;

    public ErrorAnalysis(String question, String knowledge) {
        this.question = question;
        this.knowledge = knowledge;
    }
}
