/*
 * Holds one product record that Gson fills from JSON, with snake_case keys mapped by
 * SerializedName, and that Android can pass between components as a Parcelable. writeToParcel
 * writes the fields in constructor order, and CREATOR.createFromParcel reads them back in that
 * same order. The two methods must change together. Nullable Ints and the nested spec are each
 * preceded by a 0/1 presence flag.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class GoodsDTO(
        var name: String,
        var image: String,//图片链接
        var price: String,//售价
        @SerializedName("special_price")
        var specialPrice: String?,//当前售价
        @SerializedName("vip_price")
        var vipPrice: String?,//vip价格
        @SerializedName("smallest_unit")
        var unit: String?,//单位
        @SerializedName("product_id")
        var goodsId: String,//id
        var sku: String?,
        var tag: List<String>?,
        @SerializedName("product_desc")
        var desc: String,
        @SerializedName("money_off_info")
        var discount: String?,//满减信息
        @SerializedName("qty")
        var stock: Int?,//库存
        @SerializedName("is_new_customer_limit")
        var isNewerLimit:Int? = 2 , //是否限购
        @SerializedName("new_customer_limit_num")
        var newerLimitNumber:Int?=0,//新人限购数量
        @SerializedName("customer_limit_num")
        var limitNumber: Int? = Int.MAX_VALUE,//非新人限购额数量

        val default_spec: DefaultSpec? = null
): Parcelable {

    /**
     * This write order is the wire format. Reads are positional with no field names, so adding or
     * reordering a write shifts every later read.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(image)
        parcel.writeString(price)
        parcel.writeString(specialPrice)
        parcel.writeString(vipPrice)
        parcel.writeString(unit)
        parcel.writeString(goodsId)
        parcel.writeString(sku)
        parcel.writeStringList(tag)
        parcel.writeString(desc)
        parcel.writeString(discount)
        // Flag 0 means null and no value follows. Flag 1 is followed by the value. For example,
        // stock 5 writes 1 then 5, while a null stock writes only 0.
        if (stock == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(stock!!)
        }
        if (isNewerLimit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(isNewerLimit!!)
        }
        if (newerLimitNumber == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(newerLimitNumber!!)
        }
        if (limitNumber == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(limitNumber!!)
        }
        // The nested spec writes its own fields directly after the 1 flag, so its reader must
        // consume exactly what it wrote.
        if(default_spec == null){
            parcel.writeInt(0)
        }else{
            parcel.writeInt(1)
            default_spec.writeToParcel(parcel, flags)
        }

    }

    /**
     * Returning 0 declares that no file descriptors are contained.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GoodsDTO> {
        override fun createFromParcel(parcel: Parcel): GoodsDTO {
            // Kotlin evaluates arguments left to right, so each flag is read before its value. The
            // non-null Strings are asserted with !!, so a parcel holding null there throws.
            // DefaultSpec's creator is fetched reflectively from its static CREATOR field.
            return GoodsDTO(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.createStringArrayList(),
                    parcel.readString()!!,
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                        if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                            if (parcel.readInt() == 0) null else parcel.readInt(),
                            if (parcel.readInt() != 0) (DefaultSpec::class.java.getField("CREATOR").get(null) as Parcelable.Creator<*>).createFromParcel(parcel) as DefaultSpec else null)
        }

        /**
         * Returns an all-null array for the framework to fill.
         */
        override fun newArray(size: Int): Array<GoodsDTO?> {
            return arrayOfNulls(size)
        }
    }
}
