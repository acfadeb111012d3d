/*
 * Provides one shared HTTP client and one API service, each built on first access. The client's
 * interceptor reports each panel request that fails to AppDiagnostics: a status of 400 or more is
 * logged with that status, and an IOException is logged with the error before it is rethrown. The
 * service is a TenantApiService when TenantRuntime.enabled is true at first access, otherwise a
 * Gson-backed Retrofit implementation over the shared client, and that choice then holds.
 */
package com.obreza.app

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(Interceptor { chain ->
                val path = chain.request().url.encodedPath
                try {
                    val response = chain.proceed(chain.request())
                    // Requests to the diagnostics endpoint itself are not recorded.
                    if (path != "/api/diagnostics" && response.code >= 400) {
                        AppDiagnostics.record(
                            kind = "NETWORK_ERROR",
                            severity = "warning",
                            message = "Panel request rejected: $path",
                            details = mapOf("httpStatus" to response.code.toString()),
                        )
                    }
                    // Error responses are returned unchanged, so callers still receive 4xx and 5xx
                    // responses as ordinary results.
                    response
                } catch (error: IOException) {
                    if (path != "/api/diagnostics") {
                        AppDiagnostics.record(
                            kind = "NETWORK_ERROR",
                            severity = "warning",
                            message = "Panel request failed: $path",
                            error = error,
                        )
                    }
                    // Rethrowing keeps the interceptor a pure observer, so callers see the same
                    // IOException they would see without it.
                    throw error
                }
            })
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    val instance: ApiService by lazy {
        // This flag is read only once, when instance is first used.
        if (TenantRuntime.enabled) {
            TenantApiService()
        } else {
            Retrofit.Builder()
                .baseUrl("https://api.example/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
