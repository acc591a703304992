/*
 * Runs the licence check for OrdersViewModel: it reads the manager address and saved identity from
 * the app_settings preferences and posts a resolve request to the manager. It then stores the
 * returned device id and token and fetches a bootstrap configuration, whose user, object and
 * permission settings go into the same preferences and into the new-order state. Each exit path
 * reports through one of the checkLicense* callbacks, run inside withContext(Dispatchers.Main). A
 * connectivity failure can fall back to a previously confirmed licence, and a bootstrap
 * version-code mismatch ends the check with an app-update outcome.
 */
package com.lanlavo.fastgett.ui.viewmodel

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lanlavo.fastgett.device.DeviceIdentity
import com.lanlavo.fastgett.update.LicenseCheckOutcome
import com.lanlavo.fastgett.util.OperationPermissions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Out-of-line member of [OrdersViewModel]: [runLicenseCheck] resolves the device at the manager
 * and applies the bootstrap configuration it returns.
 */
internal suspend fun OrdersViewModel.runLicenseCheck(context: Context, onResult: (LicenseCheckOutcome) -> Unit) {

        try {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val ip = prefs.getString("manager_ip", "") ?: ""
            // When no port was ever saved, the manager port falls back to 18701, the same default
            // used again when building currentServer below.
            val port = prefs.getString("manager_port", "18701") ?: "18701"

            val androidId = DeviceIdentity.getAndroidId(context)
            val deviceName = DeviceIdentity.getDeviceModelLabel()
            val savedDeviceId = prefs.getString("manager_device_id", "")?.trim().orEmpty()

            // A blank manager address stops the check before any network call; the device checks
            // only run once an address exists.
            if (ip.isBlank()) {
                withContext(Dispatchers.Main) { checkLicenseNeedsSettings(onResult) }
                return
            }

            if (androidId.isBlank()) {
                withContext(Dispatchers.Main) {
                    checkLicenseDeviceIdBlocked(onResult)
                }
                return
            }

            // Plain HTTP URL built from the stored address and port; the port string is inserted
            // as saved, without validation.
            val resolveUrl = "http://$ip:$port/api/device/resolve"
            val body = JsonObject().apply {
                addProperty("android_id", androidId)
                addProperty("app_name", "FastGett")
                addProperty("device_name", deviceName)
                if (savedDeviceId.isNotBlank()) addProperty("manager_device_id", savedDeviceId)
                // A stored user or object id of 0 (the getInt default) means none is saved, so
                // recovery fields are only sent for positive ids.
                val ruid = prefs.getInt("user_id", 0)
                val roid = prefs.getInt("object_id", 0)
                if (ruid > 0) {
                    addProperty("recovery_user_id", ruid)
                    addProperty("recovery_user_name", prefs.getString("user_name", "") ?: "")
                }
                if (roid > 0) {
                    addProperty("recovery_object_id", roid)
                    addProperty("recovery_object_name", prefs.getString("object_name", "") ?: "")
                }
                // The previously confirmed expiry is sent back only when one is stored.
                val rvu = prefs.getString("license_valid_until", "") ?: ""
                if (rvu.isNotBlank()) addProperty("recovery_valid_until", rvu)
            }

            val client = com.lanlavo.fastgett.data.network.RetrofitClient.sharedHttpClient()
            val request = Request.Builder()
                .url(resolveUrl)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // execute() is a blocking call on the coroutine's current thread, and there is no
            // dispatcher switch before it.
            val response = client.newCall(request).execute()
            val bodyStr = response.body?.string().orEmpty()
            // Gson returns null for an empty body, which makes every field below fall back to its
            // default; a malformed body throws and lands in the outer catch.
            val json: JsonObject? = Gson().fromJson(bodyStr, JsonObject::class.java)

            // A missing "valid" field counts as rejection.
            val isOk = json?.get("valid")?.asBoolean ?: false
            val deviceId = json?.get("device_id")?.asString?.trim().orEmpty()
            val deviceToken = json?.get("device_token")?.asString ?: ""

            if (!isOk) {
                val errMsg = json?.get("message")?.asString ?: "Невалиден лиценз"
                // Пази device_id/device_token
                if (deviceToken.isNotBlank() || deviceId.isNotBlank()) {
                    prefs.edit().putString("device_token", deviceToken).putString("manager_device_id", deviceId).apply()
                }
                withContext(Dispatchers.Main) {
                    checkLicenseMessageBlocked(onResult, errMsg)
                }
                return
            }

            // A valid licence still needs both a device id and a token, because the bootstrap call
            // and later requests depend on them.
            if (deviceToken.isBlank() || deviceId.isBlank()) {
                withContext(Dispatchers.Main) {
                    checkLicenseManagerIdBlocked(onResult)
                }
                return
            }

            prefs.edit().putString("device_token", deviceToken).putString("manager_device_id", deviceId).apply()

            // These resolve-response values are the fallback whenever bootstrap gives no usable
            // config; a missing user id becomes 1 and a missing object id becomes -1.
            val userId = json?.get("user_id")?.asInt ?: 1
            val userName = json?.get("user_name")?.asString ?: ""
            val objectId = json?.get("object_id")?.asInt ?: -1
            val objectName = json?.get("object_name")?.asString ?: ""
            val validUntil = json?.get("valid_until")?.asString ?: ""

            // A failing bootstrap falls back to the data from the resolve response
            try {
                val bootstrapResponse = api.getBootstrap(deviceId)
                val bootstrap = bootstrapResponse.body()
                if (bootstrapResponse.isSuccessful && bootstrap?.valid == true) {
                    bootstrap.registration?.let { prefs.edit().putString("registration_json", Gson().toJson(it)).apply() }
                    val config = bootstrap.config
                    if (config != null) {
                        // With locking on, a config objectId outside the allowed list is replaced
                        // by the first allowed id. For example, objectId 3 with allowed [5, 7]
                        // gives 5, objectId 7 gives 7, and with locking off objectId is used as
                        // is.
                        val selectedObjectId = if (config.lockUsersByObject && config.allowedObjectIds.isNotEmpty()) {
                            if (config.objectId in config.allowedObjectIds) config.objectId else config.allowedObjectIds.first()
                        } else {
                            config.objectId
                        }
                        val currentServer = "${prefs.getString("manager_ip", "")}:${prefs.getString("manager_port", "18701")}"
                        // This call happens before the edit below, so while it runs the
                        // preferences still hold the previous user, object and server values.
                        checkAndInvalidateCache(context, bootstrap.dataGeneration, selectedObjectId, currentServer, config.userId)
                        // license_valid_until comes from the resolve response, not the config. The
                        // discount is clamped to 0–100, so 150 is stored as 100 and -5 as 0.
                        prefs.edit()
                            .putInt("user_id", config.userId)
                            .putString("user_name", config.userName)
                            .putInt("object_id", selectedObjectId)
                            .putString("object_name", config.objectName)
                            .putString("license_valid_until", validUntil)
                            .putBoolean("vat_included", config.vatIncluded)
                            .putInt("work_mode", config.workMode)
                            .putFloat("max_discount_percent", config.maxDiscountPercent.toFloat().coerceIn(0f, 100f))
                            .putBoolean("lock_users_by_object", config.lockUsersByObject)
                            .putBoolean("number_documents_by_object", config.numberDocumentsByObject)
                            .putString("allowed_object_ids", config.allowedObjectIds.joinToString(","))
                            .putBoolean("allow_price_rules", config.allowPriceRules)
                            .putBoolean("allow_edit_sale_price", config.allowEditSalePrice)
                            .putBoolean("show_available_quantities", config.showAvailableQuantities)
                            .putBoolean("show_cost_prices", config.showCostPrices)
                            .putBoolean("revision_obligation_use_sale_price", config.revisionObligationUseSalePrice)
                            .putBoolean("allow_negative_store", config.allowNegativeStore)
                            .apply()
                        // Blocked controls are stored and listeners are notified only after the
                        // permission flags above are applied.
                        OperationPermissions.storeBlockedControls(prefs, config.blockedControls)
                        notifyUserSecurityChanged()
                        // The in-memory order state mirrors the flags just saved, so an open sale
                        // picks up the new permissions without reading the preferences again.
                        _newOrderState.value = _newOrderState.value.copy(
                            currentUserId = config.userId,
                            allowPriceRules = config.allowPriceRules,
                            allowEditSalePrice = config.allowEditSalePrice,
                            showAvailableQuantities = config.showAvailableQuantities,
                            showCostPrices = config.showCostPrices,
                            revisionObligationUseSalePrice = config.revisionObligationUseSalePrice,
                            maxDiscountPercent = config.maxDiscountPercent.coerceIn(0.0, 100.0),
                            vatIncluded = config.vatIncluded,
                            workMode = config.workMode,
                            allowNegativeStore = config.allowNegativeStore
                        )
                    } else {
                        // A valid bootstrap without a config still keeps the identity from the
                        // resolve response.
                        prefs.edit()
                            .putInt("user_id", userId)
                            .putString("user_name", userName)
                            .putInt("object_id", objectId)
                            .putString("object_name", objectName)
                            .putString("license_valid_until", validUntil)
                            .apply()
                    }
                    // A positive required version code that differs in either direction counts as
                    // a mismatch; 0 or less means no requirement.
                    val requiredMobileApp = bootstrap.mobileApp
                    // 55 is the version code of this build (1.30)
                    if (requiredMobileApp != null &&
                        requiredMobileApp.requiredVersionCode > 0 &&
                        55 != requiredMobileApp.requiredVersionCode
                    ) {
                        com.lanlavo.fastgett.update.AppUpdateGate.storeRequirement(
                            prefs,
                            requiredMobileApp.requiredVersionCode,
                            requiredMobileApp.requiredVersionName
                        )
                        // A blank required version name is shown as "версия" followed by the code.
                        val requiredVersion = requiredMobileApp.requiredVersionName.ifBlank { "версия" } +
                            " (код ${requiredMobileApp.requiredVersionCode})"
                        val installedVersion = "1.30 (55)"
                        // A higher required code, say 57, asks the user to update; a lower one,
                        // say 50, tells them the app is ahead of the manager.
                        val mismatchMessage = if (55 < requiredMobileApp.requiredVersionCode) {
                            "Мениджърът изисква по-нова версия на FastGett: $requiredVersion. Текуща инсталация: $installedVersion. Изтеглете и инсталирайте актуализацията за изравняване на версиите. Започнатата продажба остава като чернова."
                        } else {
                            "FastGett е с по-нова версия от тази в Мениджъра. Мениджърът е на $requiredVersion, а приложението е $installedVersion. Препоръчително е изравняване към версията от Мениджъра за съвместимост."
                        }
                        withContext(Dispatchers.Main) {
                            checkLicenseAppUpdate(onResult, mismatchMessage, requiredMobileApp)
                        }
                        // This return skips both the last-online timestamp and
                        // checkLicenseUpdateOrOk, so a mismatch never counts as a confirmed online
                        // check.
                        return
                    }
                    // The stored update requirement is cleared whenever bootstrap reports no
                    // requirement or a matching code.
                    com.lanlavo.fastgett.update.AppUpdateGate.clearRequirement(prefs)
                } else {
                    // An unsuccessful response or valid != true falls back the same way as a
                    // thrown exception.
                    prefs.edit()
                        .putInt("user_id", userId)
                        .putString("user_name", userName)
                        .putInt("object_id", objectId)
                        .putString("object_name", objectName)
                        .putString("license_valid_until", validUntil)
                        .apply()
                }
            } catch (e: Exception) {
                prefs.edit()
                    .putInt("user_id", userId)
                    .putString("user_name", userName)
                    .putInt("object_id", objectId)
                    .putString("object_name", objectName)
                    .putString("license_valid_until", validUntil)
                    .apply()
            }
            // This timestamp is written only after a resolve that returned valid with both id and
            // token, and only when no version mismatch ended the check.
            prefs.edit().putLong("license_last_online_ok_ms", System.currentTimeMillis()).apply()
            withContext(Dispatchers.Main) {
                checkLicenseUpdateOrOk(context, onResult)
            }

        } catch (e: Exception) {
            // The preferences are opened again here because the try block's prefs value is out of
            // scope.
            val prefsCatch = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            // The offline fallback needs both a connectivity-type failure and a usable cached
            // licence; any other exception, including a JSON parse error, reports an error.
            if (isLicenseConnectivityFailure(e) && canUseCachedLicense(prefsCatch)) {
                val until = prefsCatch.getString("license_valid_until", "")?.trim().orEmpty()
                // The offline message names the last confirmed expiry when one is stored.
                val msg = if (until.isNotEmpty()) {
                    "Няма връзка с мениджъра. Продължава се с последно потвърден лиценз (до $until)."
                } else {
                    "Няма връзка с мениджъра. Офлайн режим (лицензът е потвърден при последна връзка)."
                }
                withContext(Dispatchers.Main) {
                    checkLicenseUpdateOrMessage(context, msg, onResult)
                }
                return
            }
            withContext(Dispatchers.Main) {
                checkLicenseError(onResult, e)
            }
        }
}
