/*
 * Room type converter that stores a billing Purchase as a single string, its original JSON and its
 * signature joined by '|', and splits that string back into both parts.
 */
package ru.zenvotia.callsblockerplus.billingrepo.localdb

import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

class PurchaseTypeConverter {
    @TypeConverter
    fun toPurchase(data: String): Purchase {
        val xs = data.split('|')
        return Purchase(xs[0], xs[1])
    }

    @TypeConverter
    fun toString(purchase: Purchase) =
        "${purchase.originalJson}|${purchase.signature}"

}
