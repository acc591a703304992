/*
 * Passes the main activity to the orders view model's bindContext.
 */
package com.lanlavo.fastgett

import com.lanlavo.fastgett.ui.viewmodel.OrdersViewModel

private fun bindOrdersViewModel(vm: OrdersViewModel, activity: MainActivity) = vm.bindContext(activity)
