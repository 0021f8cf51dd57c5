package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/** The local cache of the store's products, the user's purchases and entitlements. */
@Database(entities = {AugmentedSkuDetails.class, CachedPurchase.class, FullPremiumVersion.class, GoldStatus.class},
        version = 1)
@TypeConverters(PurchaseTypeConverter.class)
public abstract class LocalBillingDb extends RoomDatabase {

    private static final String DATABASE_NAME = "purchase_db";

    private static volatile LocalBillingDb instance;

    public abstract AugmentedSkuDetailsDao skuDetailsDao();

    public abstract EntitlementsDao entitlementsDao();

    public abstract PurchaseDao purchaseDao();

    public static LocalBillingDb getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBillingDb.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), LocalBillingDb.class, DATABASE_NAME)
                            .build();
                }
            }
        }
        return instance;
    }
}
