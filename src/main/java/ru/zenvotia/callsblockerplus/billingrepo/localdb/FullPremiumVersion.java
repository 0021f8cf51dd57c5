package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.room.Entity;

/** The one-time purchase of the full version. */
@Entity(tableName = "full_premium_version")
public class FullPremiumVersion extends Entitlement {

    public final boolean entitled;

    public FullPremiumVersion(boolean entitled) {
        this.entitled = entitled;
    }

    @Override
    public boolean mayPurchase() {
        return !entitled;
    }
}
