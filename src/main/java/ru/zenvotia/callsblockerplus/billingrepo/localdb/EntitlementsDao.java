package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public abstract class EntitlementsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(FullPremiumVersion fullPremiumVersion);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public abstract void insert(GoldStatus goldStatus);

    /** Stores the entitlement in the table of its kind. */
    public void insert(Entitlement entitlement) {
        if (entitlement instanceof FullPremiumVersion) {
            insert((FullPremiumVersion) entitlement);
        } else if (entitlement instanceof GoldStatus) {
            insert((GoldStatus) entitlement);
        } else {
            throw new IllegalArgumentException("Unknown entitlement " + entitlement);
        }
    }

    @Query("SELECT * FROM full_premium_version LIMIT 1")
    public abstract LiveData<FullPremiumVersion> getFullPremiumVersion();

    @Query("SELECT * FROM gold_status LIMIT 1")
    public abstract LiveData<GoldStatus> getGoldStatus();
}
