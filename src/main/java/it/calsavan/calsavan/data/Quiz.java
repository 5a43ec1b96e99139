package it.calsavan.calsavan.data;

/**
 * An exam quiz of the bank. Id comes from the server.
 */
public class Quiz {
    private long id;
    private int number;
    private boolean executed;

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

    public boolean isExecuted() {
        return executed;
    }
}
