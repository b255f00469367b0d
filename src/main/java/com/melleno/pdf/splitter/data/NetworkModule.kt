package com.melleno.pdf.splitter.data

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 初始化数据接口
 */
interface ApiService {
    @GET("init")
    suspend fun getInitData(@Query("versionCode") versionCode: Int): Response<ApiResponse<InitData>>
}

/**
 * 网络模块
 */
object NetworkModule {
    /**
     * The base URL is a setting: the system property pdfsplitter.server, read on each use.
     */
    val apiService: ApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("pdfsplitter.server", "http://localhost:8080/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
}
