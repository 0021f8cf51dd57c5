/*
 * Holds a name, a number and a url as plain strings, all supplied by the single constructor and
 * changeable through setters. Unlike the other model classes, it has no id field.
 */
package ru.zenvotia.callsblockerplus.models;

public class WorldNumber {
    private String name;
    private String number;
    private String url;

    public WorldNumber(String name, String number, String url) {
        this.name = name;
        this.number = number;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getUrl() {
        return url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
