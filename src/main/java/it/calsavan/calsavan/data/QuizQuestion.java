/*
 * Pairs a quiz id with a question id; a quiz with many questions is held as many of these pairs.
 */
package it.calsavan.calsavan.data;

/**
 * Links a quiz to one of its questions.
 */
public class QuizQuestion {
    private long quizId;
    private long questionId;

    public long getQuizId() {
        return quizId;
    }

    public void setQuizId(long quizId) {
        this.quizId = quizId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }
}
