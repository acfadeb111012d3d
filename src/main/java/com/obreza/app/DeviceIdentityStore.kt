/*
 * Builds a stable per-install identity token from the Android ID, or from a random seed kept in
 * private preferences, and stores a MAC-style device id and a numeric key next to it. current()
 * returns the stored pair, falling back to permanentIdentity(seed), saves it and publishes the
 * token to DeviceIdentitySession. recover() sends that token to the server and stores the identity
 * it returns. On failure or timeout, recover() returns the local identity instead.
 */
package com.obreza.app

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@SuppressLint("HardwareIds")
class DeviceIdentityStore(context: Context) {
    private val store = context.getSharedPreferences("obreza_device", Context.MODE_PRIVATE)
    private val androidId: String?
    private val seed: String
    val token: String
    val needsRecovery: Boolean

    init {
        // A blank Android ID, or the one excluded constant, is treated as absent, so the seed
        // comes from preferences instead.
        androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }

        // The seed comes from the Android ID first, then a stored seed, then a new UUID. The UUID
        // is committed synchronously so later launches reuse it.
        seed = androidId ?: store.getString("identity_seed", null) ?: UUID.randomUUID()
            .toString().also {
                store.edit().putString("identity_seed", it).commit()
            }

        // The digest bytes are hex-encoded, and masking with 0xff keeps negative bytes to two
        // digits; for example, -1 becomes "ff".
        token = identityDigest("obreza-identity-recovery-v1|${context.packageName}|$seed")
            .joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }

        // With no stored flag, recovery is pending only while no device_id has been saved.
        needsRecovery = store.getBoolean("identity_recovery_pending", !store.contains("device_id"))
    }

    fun current(): DeviceIdentity {
        if (TenantRuntime.enabled) return TenantRuntime.client.automaticIdentity()
        val local = permanentIdentity(seed)
        val identity = DeviceIdentity(
            macAddress = store.getString("device_id", null) ?: local.macAddress,
            deviceKey = store.getString("device_key", null) ?: local.deviceKey
        )
        // check throws IllegalStateException if the preferences commit fails.
        check(
            store.edit()
                .putString("device_id", identity.macAddress)
                .putString("device_key", identity.deviceKey)
                .putBoolean("identity_recovery_pending", needsRecovery)
                .commit()
        )
        DeviceIdentitySession.recoveryToken = token
        return identity
    }

    suspend fun recover(local: DeviceIdentity): DeviceIdentity = withContext(Dispatchers.IO) {
        if (TenantRuntime.enabled) return@withContext local
        // Falls back to the local identity on timeout or any failure.
        try {
            // A timeout after 8 seconds raises TimeoutCancellationException, which the first catch
            // turns into the local fallback.
            val result = withTimeout(8_000) {
                RetrofitClient.instance.recoverIdentity(IdentityRecoveryRequest(token))
            }
            require(result.success)
            val identity = result.identity?.let {
                // For example, "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF", must be exactly 12 hex
                // digits, and is re-chunked to "AA:BB:CC:DD:EE:FF". A failed require is caught
                // below and yields local.
                val mac = it.macAddress.replace(":", "").uppercase(Locale.US)
                require(mac.matches(Regex("[0-9A-F]{12}")))
                require(it.deviceKey.matches(Regex("[0-9]{6,12}")))
                DeviceIdentity(mac.chunked(2).joinToString(":"), it.deviceKey)
            } ?: local
            check(
                store.edit()
                    .putString("device_id", identity.macAddress)
                    .putString("device_key", identity.deviceKey)
                    .putBoolean("identity_recovery_pending", false)
                    .commit()
            )
            identity
        } catch (e: CancellationException) {
            // Only timeouts fall back; any other cancellation is rethrown so the coroutine still
            // cancels.
            if (e !is TimeoutCancellationException) throw e
            local
        } catch (e: Exception) {
            local
        }
    }
}
