package com.melleno.pdf.splitter.data

/**
 * 服务器响应，code 为 1 表示成功
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String?,
    val data: T?
)

/**
 * 初始化数据
 */
data class InitData(
    val fileSize: Int,
    val update: UpdateInfo?
)

/**
 * 新版本信息
 */
data class UpdateInfo(
    val versionName: String,
    val content: String,
    val downloadUrl: String,
    val force: Boolean
)
