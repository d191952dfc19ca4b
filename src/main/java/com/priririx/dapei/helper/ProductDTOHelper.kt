/*
 * Converts a home recommendation product DTO into the goods DTO, replacing missing text fields
 * with empty strings and passing the rest through unchanged.
 */
package com.priririx.dapei.helper

import com.priririx.dapei.bean.dto.GoodsDTO
import com.priririx.dapei.bean.dto.HomeRecommendProductDTO

object ProductDTOHelper {
    /**
     * HomeRecommendProductDTO转GoodsDTO
     */
    fun parseToGoodsDTO(productDTO: HomeRecommendProductDTO): GoodsDTO {
        // Arguments are positional, so their order must match the GoodsDTO constructor; the fifth
        // is always an empty string, and the SKU is read from the default spec if there is one.
        return GoodsDTO(
            productDTO.name ?: "",
            productDTO.image ?: "",
            productDTO.price ?: "",
            productDTO.special_price,
            "",
            productDTO.smallest_unit,
            productDTO.product_id ?: "",
            productDTO.default_spec?.sku ?: "",
            productDTO.tag,
            productDTO.product_desc ?: "",
            productDTO.money_off_info,
            productDTO.qty,
            productDTO.is_new_customer_limit,
            productDTO.new_customer_limit_num,
            productDTO.customer_limit_num

        )
    }
}
