package ru.zenvotia.callsblockerplus.billingrepo.localdb;

import androidx.room.Entity;

/** The gold subscription. */
@Entity(tableName = "gold_status")
public class GoldStatus extends Entitlement {

    public final boolean entitled;

    public GoldStatus(boolean entitled) {
        this.entitled = entitled;
    }

    @Override
    public boolean mayPurchase() {
        return !entitled;
    }
}
