/*
 * Mutable bean for a number entry with an id, a number, a name and srt, read and written through
 * getters and setters without checks.
 */
package ru.zenvotia.callsblockerplus.models;

public class WhiteNumber {
    private String number;
    private String name;
    private String srt;
    private long id;

    /**
     * Leaves all strings null and id at 0 until setters are called.
     */
    public WhiteNumber() {
    }

    /**
     * Sets only the id; number, name and srt stay null.
     */
    public WhiteNumber(long id) {
        this.id = id;
    }

    public WhiteNumber(long id, String number, String name, String srt) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.srt = srt;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getSrt() {
        return srt;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSrt(String srt) {
        this.srt = srt;
    }
}
