package ru.zenvotia.callsblockerplus.models;

/**
 * The only constructor sets every field, so there is no partly empty instance.
 */
public class GroupNumber {
    private String nameG;
    private String numberG;
    private String srtG;
    private boolean match;
    private long idG;


    public GroupNumber(String nameG, String numberG, long idG, String srtG, boolean match) {
        this.nameG = nameG;
        this.numberG = numberG;
        this.idG = idG;
        this.srtG = srtG;
        this.match = match;
    }


    public long getIdG() { return idG; }

    public boolean getMatch() { return match; }

    public String getNameG() {
        return nameG;
    }

    public String getNumberG() {
        return numberG;
    }

    public String getSrtG() { return srtG; }


    /**
     * Unlike the other models' setId, this one takes a long, matching the field.
     */
    public void setIdG(long id) {
        this.idG = id;
    }

    public void setMatch(boolean match) { this.match = match; }

    public void setNameG(String name) {
        this.nameG = name;
    }

    public void setNumberG(String number) {
        this.numberG = number;
    }

    public void setSrtG(String srt) { this.srtG = srt; }
}
