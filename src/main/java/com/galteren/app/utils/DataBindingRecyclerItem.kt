/*
 * Wraps one list item's data and binding variable id; bind writes the data, then the position into
 * variable 2.
 */
package com.galteren.app.utils

import androidx.databinding.ViewDataBinding

data class DataBindingRecyclerItem(val data: Any, val variableId: Int) {

	fun bind(binding: ViewDataBinding, position: Int?) {
		binding.setVariable(variableId, data)
		// -255 skips setting binding variable 2
		if (position == null || position != -255) {
			binding.setVariable(2, position)
		}
	}

}
