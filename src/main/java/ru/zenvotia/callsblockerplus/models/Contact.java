/*
 * Holds one contact entry as a plain mutable bean: an id, a number, a name and the three string
 * fields res1, res2 and res3. Callers build it through one of the constructors, then read or
 * change fields through the getters and setters, and no field is checked or derived from another.
 */
package ru.zenvotia.callsblockerplus.models;

public class Contact {

    private long id;
    private String number;
    private String name;
    private String res1;
    private String res2;
    private String res3;


    public Contact() {
    }

    public Contact(long id) {
        this.id = id;
    }

    public Contact(long id, String number, String name, String res1, String res2,
                   String res3) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
    }

    /**
     * Sets just one field, picked by key and compared ignoring case: "res1" fills res1, "name"
     * fills name, and any other key leaves every string null and id at 0. A null key throws
     * NullPointerException.
     */
    public Contact(String key, String value) {
        if (key.equalsIgnoreCase("res1")) {
            this.res1 = value;
        } else if (key.equalsIgnoreCase("name")) {
            this.name = value;
        }
    }

    /**
     * Leaves id at its default 0.
     */
    public Contact(String number, String name, String res1,
                   String res2, String res3) {
        this.number = number;
        this.name = name;
        this.res1 = res1;
        this.res2 = res2;
        this.res3 = res3;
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

    public String getRes1() {
        return res1;
    }

    public String getRes2() {
        return res2;
    }

    public String getRes3() {
        return res3;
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

    public void setRes1(String res1) {
        this.res1 = res1;
    }

    public void setRes2(String res2) {
        this.res2 = res2;
    }

    public void setRes3(String res3) {
        this.res3 = res3;
    }
}
