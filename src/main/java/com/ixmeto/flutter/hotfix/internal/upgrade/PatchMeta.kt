/*
 * Names the two patch type values that a meta line's first field may hold.
 */
package com.ixmeto.flutter.hotfix.internal.upgrade

/**
 * SoUpgradeType
 */
const val SO_TYPE_FULL_PATCH = "full"
const val SO_TYPE_DIFF_PATCH = "diff"
