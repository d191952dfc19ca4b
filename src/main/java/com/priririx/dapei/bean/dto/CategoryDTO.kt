/*
 * Models a category response decoded with Gson: a tree of category items plus a list of ads.
 * Category items can also be written to and rebuilt from an Android Parcel, with each item's child
 * list nested inside its own record. Reading must consume values in exactly the order
 * writeToParcel produces them.
 */
package com.priririx.dapei.bean.dto

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CategoryDTO(val category: List<CategoryItemDTO>, val ad: List<AdDTO>) {

    data class CategoryItemDTO(
        @SerializedName("category_id")
        val categoryId: String,
        val level: Int,
        val name: String,
        @SerializedName("parent_id")
        val parentId: String,
        @SerializedName("thumbnail_image")
        val image: String,
        val child: List<CategoryItemDTO>?
    ) : Parcelable {
        /**
         * Fields are read in the same order writeToParcel writes them, so a change to one side
         * must be mirrored in the other, or later values are read from the wrong position.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            // A 0 flag marks a missing child list, otherwise the count and the items follow
            if (parcel.readInt() == 0) null else {
                val childCount: Int = parcel.readInt()
                val childItems: ArrayList<CategoryItemDTO> = ArrayList(childCount)

                // Each child is rebuilt through CREATOR, which recurses into this constructor, so
                // a child's whole subtree is read before its next sibling. A count of 0 runs no
                // iterations and yields an empty list, which stays distinct from null.
                for (i in 1..childCount) {
                    childItems.add(
                        CREATOR.createFromParcel(parcel)
                    )
                }
                childItems
            }
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(categoryId)
            parcel.writeInt(level)
            parcel.writeString(name)
            parcel.writeString(parentId)
            parcel.writeString(image)
            // Example: an item with two leaf children writes its five fields, then 1 and 2, then
            // for each child its five fields and 0.
            if (child == null)
                parcel.writeInt(0)
            else {
                parcel.writeInt(1)
                parcel.writeInt(child.size)
                child.forEach{
                        it.writeToParcel(parcel, flags)
                }
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<CategoryItemDTO> {
            override fun createFromParcel(parcel: Parcel): CategoryItemDTO {
                return CategoryItemDTO(parcel)
            }

            override fun newArray(size: Int): Array<CategoryItemDTO?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Plain Gson target that is not parcelable; timing, sort and click values are kept as strings
     * exactly as received.
     */
    data class AdDTO(
        @SerializedName("ad_id")
        val adId: String,
        @SerializedName("position_id")
        val positionId: String,
        @SerializedName("product_cate_id")
        val productCateId: String,
        @SerializedName("ad_name")
        val adName: String,
        @SerializedName("ad_url")
        val adUrl: String,
        @SerializedName("ad_image")
        val adImage: String,
        @SerializedName("start_time")
        val startTime: String,
        @SerializedName("end_time")
        val endTime: String,
        @SerializedName("sort_order")
        val sortOrder: String,
        @SerializedName("click_num")
        val clickNum: String,
        val status: String
    )
}
