/*
 * Holds a theory topic: its server id, a number, a header, a description and a custom flag.
 */
package it.calsavan.calsavan.data;

/**
 * A theory topic with its lessons. Id comes from the server.
 */
public class TheoryTopic {
    /**
     * Lesson.theoryTopicId refers to this value.
     */
    private long id;
    private int number;
    private String header;
    private String description;
    /**
     * Stored as given; nothing in this class sets it by itself.
     */
    private boolean custom;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
