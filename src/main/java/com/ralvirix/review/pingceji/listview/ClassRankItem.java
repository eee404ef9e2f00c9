package com.ralvirix.review.pingceji.listview;

/**
 * One row of the class ranking: the 1-based rank, the student's name and score.
 */
public class ClassRankItem {
    final String rank, name, score;

    public ClassRankItem(String rank, String name, String score) {
        this.rank = rank;
        this.name = name;
        this.score = score;
    }
}
