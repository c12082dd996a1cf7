/*
 * Maps integer ad type codes to ad network and format constants; the codes are neither contiguous
 * nor in declaration order.
 */
package com.galteren.app.obj.enum_

enum class AdType(val typeInt: Int) {
    ADMOB_INTERSTITIAL(2),
    ADMOB_BANNER(5),
    ADMOB_REWARD_AD(12),
    APPLOVIN_BANNER(16),
    APPLOVIN_NATIVE(17),
    APPLOVIN_INTERSTITIAL(18),
    APPLOVIN_REWARD(19),
    APPLOVIN_MREC(20),
    DIRECT_AD(9),
    DIRECT_AD_NATIVE(15);

    companion object {
        /**
         * Linear scan: byValue(9) returns DIRECT_AD, while byValue(3) matches no constant and
         * returns null.
         */
        infix fun byValue(value: Int): AdType? {
            for (adType in values()) {
                if (adType.typeInt == value) {
                    return adType
                }
            }
            return null
        }
    }
}
