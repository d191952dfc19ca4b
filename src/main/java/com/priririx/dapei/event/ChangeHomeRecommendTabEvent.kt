/*
 * Event class whose only data is an Int position, fixed at construction.
 */
package com.priririx.dapei.event

class ChangeHomeRecommendTabEvent(val position: Int) {

}
