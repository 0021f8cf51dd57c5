/*
 * Carries one stored row as a mutable bean: number, name, mode, dateTime, sch, schFrom, schTill,
 * typeList, auto, autoSmsCall, autoSmsSms, profName, res1 to res3, vis, an id and a match flag.
 * Each constructor fills a different subset, and every field it skips keeps its default: null for
 * strings, 0 for id and false for match. Code that reads a record must know which constructor made
 * it, since a getter on an unfilled field returns null. No field is validated or derived from
 * another.
 */
package ru.zenvotia.callsblockerplus.models;

public class DBRecord {

    private String number;
    private String name;
    private String mode;
    private String dateTime;
    /**
     * Set by no constructor, so it stays false until setMatch is called.
     */
    private boolean match;

    private String srt;
    private String sch;
    private String schFrom;
    private String schTill;
    private String typeList;
    private String auto;
    private String autoSmsCall;
    private String autoSmsSms;
    private long id;

    private String profName;
    private String res1;
    private String res2;
    private String res3;
    private String vis;

    public DBRecord() {
    }

    /**
     * Only the id is set; every other field stays null and match stays false.
     */
    public DBRecord(long id) {
        this.id = id;
    }

    /**
     * Fills the id plus one field chosen by key, compared ignoring case: "res1" goes to res1,
     * "grp_name" to profName, "name" to name and "methodblock_call" to res2. For example, new
     * DBRecord(7, "GRP_NAME", "Work") sets id 7 and profName "Work". An unknown key stores only
     * the id, and a null key throws NullPointerException.
     */
    public DBRecord(long id, String key, String value) {
        this.id = id;
        if (key.equalsIgnoreCase("res1")) {
            this.res1 = value;
        } else if (key.equalsIgnoreCase("grp_name")) {
            this.profName = value;
        } else if (key.equalsIgnoreCase("name")) {
            this.name = value;
        } else if (key.equalsIgnoreCase("methodblock_call")) {
            this.res2 = value;
        }
    }

    /**
     * Fills only id, sch, schFrom and schTill.
     */
    public DBRecord(long id, String sch, String schFrom, String schTill) {
        this.id = id;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
    }

    /**
     * Parameters follow the field declaration order, with id moved to the front and match left
     * out, so match stays false. Because all the other values are strings, swapping two arguments
     * still compiles.
     */
    public DBRecord(long id, String number, String name, String mode, String dateTime,
                    String srt, String sch, String schFrom, String schTill, String typeList,
                    String auto, String autoSmsCall, String autoSmsSms,
                    String profName, String res1, String res2, String res3, String vis) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.mode = mode;
        this.dateTime = dateTime;
        this.srt = srt;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.typeList = typeList;
        this.auto = auto;
        this.autoSmsCall = autoSmsCall;
        this.autoSmsSms = autoSmsSms;
        this.profName = profName;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
        this.vis = vis;

    }

    /**
     * Unlike the keyed constructor that takes an id, this one knows only "res1" and "name" and
     * leaves id at 0. Any other key sets nothing.
     */
    public DBRecord(String key, String value) {
        if (key.equalsIgnoreCase("res1")) {
            this.res1 = value;
        } else if (key.equalsIgnoreCase("name")) {
            this.name = value;
        }
    }

    /**
     * Same as the full constructor but without id, so id stays 0.
     */
    public DBRecord(String number, String name, String mode, String dateTime,
                    String srt, String sch, String schFrom, String schTill, String typeList,
                    String auto, String autoSmsCall, String autoSmsSms,
                    String profName, String res1, String res2, String res3, String vis) {
        this.number = number;
        this.name = name;
        this.mode = mode;
        this.dateTime = dateTime;
        this.srt = srt;
        this.sch = sch;
        this.schFrom = schFrom;
        this.schTill = schTill;
        this.typeList = typeList;
        this.auto = auto;
        this.autoSmsCall = autoSmsCall;
        this.autoSmsSms = autoSmsSms;
        this.profName = profName;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
        this.vis = vis;
    }

    public String getAuto() {
        return auto;
    }

    public String getAutoSmsCall() {
        return autoSmsCall;
    }

    public String getAutoSmsSms() {
        return autoSmsSms;
    }

    public String getDateTime() {
        return dateTime;
    }

    public long getId() {
        return id;
    }

    public boolean getMatch() { return match; }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getProfName(){
        return profName;
    }

    public String getRes1() {
        return res1;
    }

    public String getRes2() {
        return res2;
    }

    public String getRes3() {
        return res3;
    }

    public String getSch() {
        return sch;
    }

    public String getSchFrom() {
        return schFrom;
    }

    public String getSchTill() {
        return schTill;
    }

    public String getSrt() {
        return srt;
    }

    public String getTypeList() {
        return typeList;
    }

    public String getVis() {
        return vis;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    public void setAutoSmsCall(String autoSmsCall) {
        this.autoSmsCall = autoSmsCall;
    }

    public void setAutoSmsSms(String autoSmsSms) {
        this.autoSmsSms = autoSmsSms;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMatch(boolean match) {
        this.match = match;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setProfName(String profName){
        this.profName = profName;
    }

    public void setRes1(String res1) {
        this.res1 = res1;
    }

    public void setRes2(String res2) {
        this.res2 = res2;
    }

    public void setRes3(String res3) {
        this.res3 = res3;
    }

    public void setSch(String sch) {
        this.sch = sch;
    }

    public void setSchFrom(String schFrom) {
        this.schFrom = schFrom;
    }

    public void setSchTill(String schTill) {
        this.schTill = schTill;
    }

    public void setSrt(String srt) {
        this.srt = srt;
    }

    public void setTypeList(String typeList) {
        this.typeList = typeList;
    }

    public void setVis(String vis) {
        this.vis = vis;
    }
}
