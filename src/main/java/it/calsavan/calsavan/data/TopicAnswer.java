/*
 * Records one answer in the topic drill: the topic and question it belongs to, the option index
 * chosen and whether it was right.
 */
package it.calsavan.calsavan.data;

/**
 * One answer given in the topic drill. Uploaded stays false until the answer reaches the server.
 */
public class TopicAnswer {
    private long id;
    private long topicId;
    /**
     * Kept next to topicId, so answers can be grouped by topic without looking up the question.
     */
    private long questionId;
    private int answerSelected;
    /**
     * Stored as set by the caller; this class does not compare answerSelected with the question.
     */
    private boolean correct;
    private boolean uploaded;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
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

    public boolean isCorrect() {
        return correct;
    }

    public void setCorrect(boolean correct) {
        this.correct = correct;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
