/*
 * Empty ViewModel that implements the results screen's Model contract.
 */
package com.priririx.dapei.activity.search.result

import androidx.lifecycle.ViewModel

class SearchResultModel : ViewModel(), SearchResultContract.Model {
}
