/*
 * Names three firmware versions; their declaration order, and so their ordinals, puts 2.0 before
 * 1.1.
 */
package com.solrelix.mibandsdk.model

enum class FirmwareVersion {
    VERSION_1_0,
    VERSION_2_0,
    VERSION_1_1
}
