package com.example.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Um único cliente HTTP para o app inteiro (conexões e threads compartilhadas). */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
}
