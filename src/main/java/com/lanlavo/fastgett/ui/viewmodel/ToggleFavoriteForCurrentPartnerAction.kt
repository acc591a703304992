/*
 * Toggles whether an item is a favorite of a partner at Manager. It reads the live marker from the
 * view model's state and calls removeFavoriteItem when the marker is FAVORITE, or addFavoriteItem
 * otherwise. On success it updates the in-memory marker and quantity maps. Each outcome, including
 * a thrown exception, goes to onResult as a success flag and a user-facing message.
 */
package com.lanlavo.fastgett.ui.viewmodel

import com.lanlavo.fastgett.data.model.FavoriteItemRequestDTO
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.model.LocationDTO
import com.lanlavo.fastgett.data.model.OperationType
import com.lanlavo.fastgett.data.model.PartnerDTO

internal class ToggleFavoriteForCurrentPartnerAction(
    private val partner: PartnerDTO,
    private val item: ItemDTO,
    private val location: LocationDTO,
    private val state: NewOrderUiState,
    private val model: OrdersViewModel,
    private val onResult: (success: Boolean, message: String) -> Unit
) {
        suspend operator fun invoke() {
            try {
                // Both operatorId and userId come from the state snapshot given at construction,
                // while the favorite check below reads the live state.
                val favoriteDto = FavoriteItemRequestDTO(
                    partnerId = partner.id,
                    itemId = item.id,
                    locationId = location.id,
                    operatorId = state.currentUserId,
                    userId = state.currentUserId
                )

                // Marker 71 marks an item as a partner favorite
                val isFavorite = model._newOrderState.value.partnerItemMarkers[item.id] == OperationType.FAVORITE

                val response = if (isFavorite) {
                    model.api.removeFavoriteItem(favoriteDto)
                } else {
                    model.api.addFavoriteItem(favoriteDto)
                }

                if (response.isSuccessful) {
                    val newMarkers = model._newOrderState.value.partnerItemMarkers.toMutableMap()
                    val newQuantities =
                        model._newOrderState.value.partnerItemQuantities.toMutableMap()

                    if (isFavorite) {
                        newMarkers.remove(item.id)
                        newQuantities.remove(item.id)
                        onResult(true, "\"${item.name}\" е премахната от Любими")
                    } else {
                        newMarkers[item.id] = OperationType.FAVORITE
                        // A newly added favorite starts with quantity 0.0.
                        newQuantities[item.id] = 0.0
                        onResult(true, "${item.name} - добавена към Любими")
                    }

                    // onResult runs before this write, so the callback still sees the old markers.
                    model._newOrderState.value = model._newOrderState.value.copy(
                        partnerItemMarkers = newMarkers,
                        partnerItemQuantities = newQuantities
                    )
                } else {
                    // Failure messages include the HTTP status code and leave the markers
                    // unchanged.
                    onResult(
                        false,
                        if (isFavorite) {
                            "Грешка ${response.code()} при премахване от Любими"
                        } else {
                            "Грешка ${response.code()} при запис на Любими"
                        }
                    )
                }
            } catch (e: Exception) {
                // Any Exception, such as a network failure, is reported with its message instead
                // of propagating.
                onResult(false, "Грешка: ${e.message}")
            }
    }

}
