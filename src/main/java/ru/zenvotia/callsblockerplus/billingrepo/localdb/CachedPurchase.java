package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.android.billingclient.api.Purchase;

/** A purchase kept in the local database; PurchaseTypeConverter stores it as text. */
@Entity(tableName = "purchase_table")
public class CachedPurchase {

    @PrimaryKey(autoGenerate = true)
    public int id;

    public final Purchase data;

    public CachedPurchase(Purchase data) {
        this.data = data;
    }
}
