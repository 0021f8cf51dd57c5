package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

@Dao
public abstract class AugmentedSkuDetailsDao {

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'subs'")
    public abstract LiveData<List<AugmentedSkuDetails>> getSubscriptionSkuDetails();

    @Query("SELECT * FROM AugmentedSkuDetails WHERE type = 'inapp'")
    public abstract LiveData<List<AugmentedSkuDetails>> getInappSkuDetails();

    @Query("SELECT * FROM AugmentedSkuDetails WHERE product = :product")
    public abstract AugmentedSkuDetails getById(String product);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(AugmentedSkuDetails details);

    /**
     * Stores a product the store described. A new product can be bought; one already stored
     * keeps its canPurchase.
     */
    @Transaction
    public void insertOrUpdate(ProductDetails productDetails) {
        AugmentedSkuDetails stored = getById(productDetails.getProductId());
        boolean canPurchase = stored == null || stored.canPurchase;
        insert(new AugmentedSkuDetails(canPurchase, productDetails.getProductId(), productDetails.getProductType()));
    }

    /**
     * Sets whether a product can be bought. A product the store has not described yet is stored
     * without a type until it does.
     */
    @Transaction
    public void insertOrUpdate(String product, boolean canPurchase) {
        AugmentedSkuDetails stored = getById(product);
        insert(new AugmentedSkuDetails(canPurchase, product, stored == null ? null : stored.type));
    }
}
