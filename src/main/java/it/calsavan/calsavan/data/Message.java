/*
 * Holds a chat message, whose date can be set either as a Date or as epoch milliseconds.
 */
package it.calsavan.calsavan.data;

import java.util.Date;

/**
 * One chat message, stored under the conversation partner's user id. The date goes to the
 * database as epoch milliseconds.
 */
public class Message {
    private long id;
    private long userId;
    private long serverId;
    private long questionId;
    private Date date;
    private String text;
    /**
     * True when the message is addressed to the user rather than sent by them.
     */
    private boolean toUser;

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * A null date is written as 0; reading it back through setDate(long) gives a Date at epoch
     * zero, not null.
     */
    public long getDateForDb() {
        return date == null ? 0 : date.getTime();
    }

    /**
     * Overload used when the value comes back as milliseconds, e.g. 1000 becomes one second after
     * epoch zero.
     */
    public void setDate(long date) {
        this.date = new Date(date);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isToUser() {
        return toUser;
    }

    public void setToUser(boolean toUser) {
        this.toUser = toUser;
    }
}
