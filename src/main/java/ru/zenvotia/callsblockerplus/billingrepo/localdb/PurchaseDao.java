package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import com.android.billingclient.api.Purchase;

import java.util.List;

@Dao
public abstract class PurchaseDao {

    @Query("SELECT * FROM purchase_table")
    public abstract List<CachedPurchase> getPurchases();

    @Insert
    public abstract void insert(CachedPurchase purchase);

    @Transaction
    public void insert(Purchase... purchases) {
        for (Purchase purchase : purchases) {
            insert(new CachedPurchase(purchase));
        }
    }
}
