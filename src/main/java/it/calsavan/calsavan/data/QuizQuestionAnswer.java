/*
 * Plain holder that ties one question to one quiz execution, together with the chosen answer and
 * whether it was right. Every field has a getter and setter with no checks, and defaults are
 * Java's zero and false.
 */
package it.calsavan.calsavan.data;

public class QuizQuestionAnswer {
    private long id;
    private long questionId;
    private long quizExecutionId;
    private int answerSelected;
    private boolean isCorrect;

    public long getQuizExecutionId() {
        return quizExecutionId;
    }

    public void setQuizExecutionId(long quizExecutionId) {
        this.quizExecutionId = quizExecutionId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public int getAnswerSelected() {
        return answerSelected;
    }

    public void setAnswerSelected(int answerSelected) {
        this.answerSelected = answerSelected;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isCorrect() {
        return isCorrect;
    }

    /**
     * Named setCorrect/isCorrect, so bean-style tools see a property called correct.
     */
    public void setCorrect(boolean correct) {
        isCorrect = correct;
    }
}
