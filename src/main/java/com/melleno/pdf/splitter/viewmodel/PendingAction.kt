/*
 * Records which user action, if any, is waiting to be carried out.
 */
package com.melleno.pdf.splitter.viewmodel

/**
 * 挂起操作枚举
 */
enum class PendingAction {
    None,
    PickFile,
    StartSplit
}
