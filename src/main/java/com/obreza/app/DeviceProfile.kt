package com.obreza.app

/**
 * TABLET and MOBILE are split at smallest width 600dp.
 */
enum class DeviceProfile {
    TV,
    MOBILE,
    TABLET
}
