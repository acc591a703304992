/*
 * Fetches a product's description image URLs by its trimmed code and publishes them into two
 * Compose states owned by the caller, along with a loading flag; load is a suspend function, so it
 * must run from a coroutine.
 */
package com.lanlavo.fastgett.ui.screens

import androidx.compose.runtime.MutableState
import com.lanlavo.fastgett.data.model.ItemDTO
import com.lanlavo.fastgett.data.network.RetrofitClient

// Загружает ссылки на изображения товара по его коду:
// пустой код → сброс, иначе запрос; при ошибке — пустой список.
private class DescriptionImagesLoader(
    private val item: ItemDTO,
    private val descriptionImageUrls: MutableState<List<String>>,
    private val descriptionImagesLoading: MutableState<Boolean>,
) {
    suspend fun load() {
        val raw = item.code?.trim().orEmpty()
        if (raw.isEmpty()) {
            descriptionImageUrls.value = emptyList()
            descriptionImagesLoading.value = false
        } else {
            // The flag turns true before the request so observers see loading while it is pending.
            descriptionImagesLoading.value = true
            val list = runCatching {
                val r = RetrofitClient.apiService.getItemImages(raw)
                // A non-success response and a null body both give an empty list.
                if (r.isSuccessful) r.body().orEmpty() else emptyList()
            }.getOrDefault(emptyList())

            descriptionImageUrls.value = list
            descriptionImagesLoading.value = false
        }
    }
}
