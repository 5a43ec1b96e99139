/*
 * Holds a bank topic with its server id, a code and a header and description text.
 */
package it.calsavan.calsavan.data;

/**
 * A topic of the question bank. Id comes from the server.
 */
public class Topic {
    /**
     * Question.topicId and TopicAnswer.topicId refer to this value.
     */
    private long id;
    private String code;
    private String header;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
