package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.room.PrimaryKey;

/**
 * Something the user is entitled to. Each kind is one row of its own table, so its id is always 1
 * and a newer state replaces the older one.
 */
public abstract class Entitlement {

    @PrimaryKey
    public int id = 1;

    /** Whether the product behind this entitlement can (still) be bought. */
    public abstract boolean mayPurchase();
}
