/*
 * Holds one lesson: its own id, the id of the theory topic it belongs to, a description and a
 * video id string, set and read through plain accessors.
 */
package it.calsavan.calsavan.data;

/**
 * A video lesson of a theory topic.
 */
public class Lesson {
    private long id;
    private long theoryTopicId;
    private String description;
    private String vimeoId;

    public void setId(long id) {
        this.id = id;
    }

    public long getTheoryTopicId() {
        return theoryTopicId;
    }

    public void setTheoryTopicId(long theoryTopicId) {
        this.theoryTopicId = theoryTopicId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVimeoId() {
        return vimeoId;
    }

    public void setVimeoId(String vimeoId) {
        this.vimeoId = vimeoId;
    }
}
