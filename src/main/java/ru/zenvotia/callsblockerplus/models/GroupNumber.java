/*
 * Holds one grouped number entry with a name, a number, srt, a match flag and an id. Its single
 * constructor requires all five values, so unlike the other model classes no field starts at a
 * default. The setters can change any of them afterwards.
 */
package ru.zenvotia.callsblockerplus.models;

public class GroupNumber {
    private String name;
    private String number;
    private String srt;
    private boolean match;
    private long id;


    public GroupNumber(String name, String number, long id, String srt, boolean match) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.srt = srt;
        this.match = match;
    }


    public long getId() { return id; }

    public boolean getMatch() { return match; }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getSrt() { return srt; }


    public void setId(long id) {
        this.id = id;
    }

    public void setMatch(boolean match) { this.match = match; }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSrt(String srt) { this.srt = srt; }
}
