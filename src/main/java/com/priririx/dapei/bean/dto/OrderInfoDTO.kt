/*
 * Holds one order as Gson parses it from the JSON keys below, and lets it pass between Android
 * components as a Parcelable. The secondary constructor reads the fields back in exactly the order
 * writeToParcel writes them, so the two must change together. Nullable Ints and the goods list
 * carry a leading 0/1 flag, while strings are written directly. Each goods entry is handled by
 * OrderGoodsDTO's own parcel code.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class OrderInfoDTO(
    @SerializedName("increment_id") val incrementId: String?,
    @SerializedName("order_id") val orderId: String?,
    @SerializedName("customer_order_status") val orderStatus: Int?,
    @SerializedName("items_count") val itemsCount: Int?,
    @SerializedName("grand_total") val price: String?,
    @SerializedName("wait_pay_at") val waitPayAt: String?,
    @SerializedName("delivery_end_at") val deliverEndAt: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("product_list") val goodsList: List<OrderGoodsDTO>?
) : Parcelable {
    // Nullable values are preceded by a presence flag (0 = null, 1 = present)
    constructor(source: Parcel) : this(
        source.readString(),
        source.readString(),
        if (source.readInt() == 0) null else source.readInt(),
        if (source.readInt() == 0) null else source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        if (source.readInt() == 0) null else List(source.readInt()) {
            // Each element reads only the bytes OrderGoodsDTO wrote for it, and the element count
            // comes from the int that follows flag 1.
            OrderGoodsDTO.CREATOR.createFromParcel(source)
        }
    )

    override fun describeContents() = 0

    /**
     * with(dest) makes every write go to dest, and the writes must follow the same sequence the
     * constructor reads.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(incrementId)
        writeString(orderId)
        if (orderStatus == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(orderStatus)
        }
        if (itemsCount == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeInt(itemsCount)
        }
        writeString(price)
        writeString(waitPayAt)
        writeString(deliverEndAt)
        writeString(createdAt)
        if (goodsList == null) {
            writeInt(0)
        } else {
            writeInt(1)
            // For example, two goods write 1, then 2, then two element blocks, while a null list
            // writes only 0.
            writeInt(goodsList.size)
            goodsList.forEach { it.writeToParcel(this, flags) }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OrderInfoDTO> = object : Parcelable.Creator<OrderInfoDTO> {
            override fun createFromParcel(source: Parcel): OrderInfoDTO = OrderInfoDTO(source)
            override fun newArray(size: Int): Array<OrderInfoDTO?> = arrayOfNulls(size)
        }
    }
}
