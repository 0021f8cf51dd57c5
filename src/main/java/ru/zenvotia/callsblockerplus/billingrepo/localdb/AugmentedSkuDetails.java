package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A store product as the app caches it: its id, its type ("inapp" or "subs") and whether it can
 * still be bought (false once the user owns it).
 */
@Entity
public class AugmentedSkuDetails {

    public final boolean canPurchase;

    @PrimaryKey
    @NonNull
    public final String product;

    public final String type;

    public AugmentedSkuDetails(boolean canPurchase, @NonNull String product, String type) {
        this.canPurchase = canPurchase;
        this.product = product;
        this.type = type;
    }

    @NonNull
    @Override
    public String toString() {
        return "AugmentedSkuDetails{product='" + product + "', type='" + type + "', canPurchase=" + canPurchase + "}";
    }
}
