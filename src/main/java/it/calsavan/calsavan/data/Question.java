/*
 * Holds one question: its text, answer text, optional picture file id and several integer fields,
 * with the topic it belongs to linked by id.
 */
package it.calsavan.calsavan.data;

/**
 * A true/false question of the bank. Id comes from the server.
 */
public class Question {
    private long id;
    /**
     * Matches the id of a Topic.
     */
    private long topicId;
    /**
     * Exposed as getIsTrue/setIsTrue rather than a plain is-prefixed getter.
     */
    private boolean isTrue;
    private String pictureFileId;
    /**
     * The integer fields below are stored as given; this class checks no range on them.
     */
    private int questionGroup;
    private int rispostaN;
    private int position;
    private String text;
    private String answer;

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

    public boolean getIsTrue() {
        return isTrue;
    }

    public void setIsTrue(boolean isTrue) {
        this.isTrue = isTrue;
    }

    public String getPictureFileId() {
        return pictureFileId;
    }

    public void setPictureFileId(String pictureFileId) {
        this.pictureFileId = pictureFileId;
    }

    public int getQuestionGroup() {
        return questionGroup;
    }

    public void setQuestionGroup(int questionGroup) {
        this.questionGroup = questionGroup;
    }

    public int getRispostaN() {
        return rispostaN;
    }

    public void setRispostaN(int rispostaN) {
        this.rispostaN = rispostaN;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
