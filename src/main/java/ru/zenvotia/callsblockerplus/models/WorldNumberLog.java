/*
 * Immutable holder for one journal row: every value, the id and date included, is kept as the
 * String given to the constructor. The getters return those same references with no parsing or
 * checks, so null or empty values reach the list unchanged.
 */
package ru.zenvotia.callsblockerplus.models;

/**
 * One journal row as the journal list shows it: the row id, the contact name (the res2 column),
 * the number, the date, the SMS text (empty for a call), the type code (call or SMS, with the SIM
 * slot) and the res1 (blocked by schedule when "1") and res3 columns. Equality is identity, so
 * the list finds a row by the object itself.
 */
public class WorldNumberLog {
    private final String id;
    private final String name;
    private final String number;
    private final String date;
    private final String textOfSMS;
    private final String type;
    private final String res1;
    private final String res3;

    /**
     * Argument order: the name comes second and the SMS text fifth; all are Strings, so mixing two
     * of them up still compiles.
     */
    public WorldNumberLog(String id, String name, String number, String date, String textOfSMS, String type, String res1, String res3) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.date = date;
        this.textOfSMS = textOfSMS;
        this.type = type;
        this.res1 = res1;
        this.res3 = res3;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }

    public String getTextOfSMS() {
        return textOfSMS;
    }

    public String getType() {
        return type;
    }

    public String getRes1() {
        return res1;
    }

    public String getRes3() {
        return res3;
    }
}
