/*
 * Holds one run of an exam quiz, linked to the quiz by id, with start and end dates and its
 * outcome flags.
 */
package it.calsavan.calsavan.data;

import java.util.Date;

/**
 * One run of an exam quiz, with its result once completed.
 */
public class QuizExecution {
    private long id;
    private long quizId;
    /**
     * Setters store the given Date reference itself, so later changes to that Date object show up
     * here.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Set by the caller together with errorCount; this class does not derive one from the other.
     */
    private boolean success;
    private int errorCount;
    private boolean completed;
    /**
     * Separate from completed: a run can be finished and still not sent.
     */
    private boolean uploaded;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getQuizId() {
        return quizId;
    }

    public void setQuizId(long quizId) {
        this.quizId = quizId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }
}
