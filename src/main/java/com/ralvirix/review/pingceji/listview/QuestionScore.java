package com.ralvirix.review.pingceji.listview;

/**
 * One question of a student's graded exam: its number, its full score and the score obtained.
 */
public class QuestionScore {
    final String steamNum, stemScore, correctScore;

    public QuestionScore(String steamNum, String stemScore, String correctScore) {
        this.steamNum = steamNum;
        this.stemScore = stemScore;
        this.correctScore = correctScore;
    }
}
