/*
 * Holds the five comma-separated fields of one meta line, in the order PatchMetaParser reads them.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

data class SoMetaData(
    val type: String, // 升级包类型（全量、差量）
    val arch: String, // cpu架构
    val oldSoMD5: String, // 对应cpu架构的基础包MD5值
    val patchSoMD5: String, // 对应cpu架构的补丁包MD5值
    val newSoMD5: String) // 对应cpu架构的合并后的新包的MD5值
