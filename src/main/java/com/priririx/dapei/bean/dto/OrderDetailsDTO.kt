/*
 * Holds an order's details as Gson reads them from JSON, with SerializedName mapping each JSON key
 * onto a Kotlin property, and lets the whole order be passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order
 * and with the same types, because a parcel is read back by position. The goods list is written as
 * a count followed by each GoodsDTO, and the optional share packet as a presence flag followed by
 * its own fields. The nested types follow the same rule of reading in the order they were written.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Property names often differ from the JSON keys: grand_total fills price and
 * customer_order_status fills status. Only deliveryPhone and shareRedPacket are nullable.
 */
data class OrderDetailsDTO(
    @SerializedName("increment_id")
    val incrementId: String,
    @SerializedName("order_id")
    val orderId: String,
    @SerializedName("order_status")
    val orderStatus: String,
    @SerializedName("customer_order_status")
    val status: Int,
    @SerializedName("items_count")
    val itemsCount: Int,
    @SerializedName("grand_total")
    val price: String,
    @SerializedName("payment_method")
    val payType: String,
    @SerializedName("order_remark")
    val remark: String,
    @SerializedName("wait_pay_at")
    val waitPayAt: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("payment_at")
    val payAt: String,
    @SerializedName("coupon_cost")
    val coupon: String,
    @SerializedName("delivery_end_at")
    val deliverTime: String,
    @SerializedName("delivery_telephone")
    val deliveryPhone: String?,
    @SerializedName("customer_address_contacts")
    val contact: String,
    @SerializedName("customer_address_sex")
    val sex: String,
    @SerializedName("customer_address_telephone")
    val phone: String,
    @SerializedName("customer_address")
    val address: String,
    @SerializedName("customer_address_detail")
    val addressDetails: String,
    @SerializedName("customer_address_tag")
    val addressTag: String,
    @SerializedName("product_list")
    val goodsList: List<GoodsDTO>,
    @SerializedName("shipping_total")
    val shippingCost: String,
    @SerializedName("share_red_packet")
    val shareRedPacket: ShareRedPacket?
) : Parcelable {

    // Writes every property in constructor order. The list gets a length prefix and the optional
    // packet gets a flag prefix, and createFromParcel reads them back the same way.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(incrementId)
        parcel.writeString(orderId)
        parcel.writeString(orderStatus)
        parcel.writeInt(status)
        parcel.writeInt(itemsCount)
        parcel.writeString(price)
        parcel.writeString(payType)
        parcel.writeString(remark)
        parcel.writeString(waitPayAt)
        parcel.writeString(createdAt)
        parcel.writeString(payAt)
        parcel.writeString(coupon)
        parcel.writeString(deliverTime)
        parcel.writeString(deliveryPhone)
        parcel.writeString(contact)
        parcel.writeString(sex)
        parcel.writeString(phone)
        parcel.writeString(address)
        parcel.writeString(addressDetails)
        parcel.writeString(addressTag)
        // The size comes first so the reader knows how many GoodsDTO records to read. An empty
        // list writes just 0.
        parcel.writeInt(goodsList.size)
        // Each item is written inline by its own writeToParcel, so the reader must call
        // GoodsDTO.createFromParcel exactly as many times as the count says.
        goodsList.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(shippingCost)
        // A 0 means no packet and a 1 means one follows. When a packet is present, the parcel
        // holds this 1, then the packet's own marker int, then its strings.
        if (shareRedPacket == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            shareRedPacket.writeToParcel(parcel, flags)
        }
    }

    // Returns 0 because no file descriptors are written, so no special content flags are reported.
    override fun describeContents(): Int {
        return 0
    }

    // The object is named CREATOR so the Android framework finds it as the Parcelable creator.
    companion object CREATOR : Parcelable.Creator<OrderDetailsDTO> {
        override fun createFromParcel(parcel: Parcel): OrderDetailsDTO {
            // Every string except deliveryPhone is read with a non-null assertion, so a null
            // written for any of them throws NullPointerException here.
            val incrementId = parcel.readString()!!
            val orderId = parcel.readString()!!
            val orderStatus = parcel.readString()!!
            val status = parcel.readInt()
            val itemsCount = parcel.readInt()
            val price = parcel.readString()!!
            val payType = parcel.readString()!!
            val remark = parcel.readString()!!
            val waitPayAt = parcel.readString()!!
            val createdAt = parcel.readString()!!
            val payAt = parcel.readString()!!
            val coupon = parcel.readString()!!
            val deliverTime = parcel.readString()!!
            // This field is nullable, so a null written by writeString comes back as null.
            val deliveryPhone = parcel.readString()
            val contact = parcel.readString()!!
            val sex = parcel.readString()!!
            val phone = parcel.readString()!!
            val address = parcel.readString()!!
            val addressDetails = parcel.readString()!!
            val addressTag = parcel.readString()!!
            // For example, a count of 2 means the next two GoodsDTO records are read before
            // shippingCost.
            val goodsCount = parcel.readInt()
            val goodsList = mutableListOf<GoodsDTO>()
            for (i in 0 until goodsCount)
                goodsList.add(GoodsDTO.createFromParcel(parcel))
            val shippingCost = parcel.readString()!!
            // Reads the flag written by writeToParcel. Any non-zero value is treated as present.
            val shareRedPacket =
                if (parcel.readInt() == 0)
                    null
                else
                    ShareRedPacket.createFromParcel(parcel)
            return OrderDetailsDTO(
                incrementId,
                orderId,
                orderStatus,
                status,
                itemsCount,
                price,
                payType,
                remark,
                waitPayAt,
                createdAt,
                payAt,
                coupon,
                deliverTime,
                deliveryPhone,
                contact,
                sex,
                phone,
                address,
                addressDetails,
                addressTag,
                goodsList,
                shippingCost,
                shareRedPacket
            )
        }

        /**
         * Used by the framework when unparceling arrays. Every slot starts null.
         */
        override fun newArray(size: Int): Array<OrderDetailsDTO?> {
            return arrayOfNulls(size)
        }
    }

    // One line of the order. num is filled from qty and subtotal from row_total, both as given in
    // the JSON.
    data class GoodsDTO(
        @SerializedName("item_id")
        val itemId: String, // item id
        @SerializedName("product_id")
        val productId: String, // goods id
        val sku: String,
        val name: String,
        val image: String,
        @SerializedName("qty")
        val num: Int,
        val price: String,
        @SerializedName("row_total")
        val subtotal: String,
        @SerializedName("smallest_unit")
        val unit: String
    ) : Parcelable {

        /**
         * The field order here must stay in step with createFromParcel below. num is the only int
         * and is sixth in line.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(itemId)
            parcel.writeString(productId)
            parcel.writeString(sku)
            parcel.writeString(name)
            parcel.writeString(image)
            parcel.writeInt(num)
            parcel.writeString(price)
            parcel.writeString(subtotal)
            parcel.writeString(unit)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<GoodsDTO> {
            /**
             * Arguments are read in constructor order, which matches the write order. Each string
             * is asserted non-null, so a null string throws here.
             */
            override fun createFromParcel(parcel: Parcel): GoodsDTO {
                return GoodsDTO(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<GoodsDTO?> {
                return arrayOfNulls(size)
            }
        }

    }

    // Has mutable nullable properties and a no-arg constructor. Any of its three fields may stay
    // null, both after JSON parsing and after a parcel round trip.
    class ShareRedPacket : Parcelable {
        @SerializedName("share_url")
        var shareUrl: String? = null
        @SerializedName("share_title")
        var title: String? = null
        @SerializedName("share_desc")
        var des: String? = null

        constructor()

        /**
         * Used by createFromParcel to rebuild an instance from the three strings read from the
         * parcel.
         */
        constructor(shareUrl: String?, title: String?, des: String?) : this() {
            this.shareUrl = shareUrl
            this.title = title
            this.des = des
        }

        // A marker is parceled first, then the three share fields.
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
            parcel.writeString(shareUrl)
            parcel.writeString(title)
            parcel.writeString(des)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<ShareRedPacket> {
            override fun createFromParcel(parcel: Parcel): ShareRedPacket {
                // The marker int is read and dropped only to keep the parcel position aligned with
                // writeToParcel. The three share fields follow in the order they were written.
                parcel.readInt()
                // Kotlin evaluates the arguments left to right, so the three reads land in
                // shareUrl, title and des in the order they were written.
                return ShareRedPacket(parcel.readString(), parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<ShareRedPacket?> {
                return arrayOfNulls(size)
            }
        }

    }
}
