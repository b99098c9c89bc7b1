package com.calmelin.world.geo

/** What scale the camera is at, in terms the map means rather than numbers. */
enum class ZoomLevel {
    /** Whole continents. */
    CONTINENT,
    /** Individual countries. */
    COUNTRY,
    /** Provinces within countries. */
    PROVINCE;

    companion object {
        private const val COUNTRY_AT = 2.2f
        private const val PROVINCE_AT = 9f
        /** Zoom ratio from which the big lakes appear. */
        const val LAKES_FROM_RATIO = 4f

        /**
         * Lower bounds are inclusive, so 2.2 is COUNTRY and 9 is PROVINCE. Anything under 2.2 is
         * CONTINENT.
         */
        fun forRatio(ratio: Float): ZoomLevel = when {
            ratio < COUNTRY_AT -> CONTINENT
            ratio < PROVINCE_AT -> COUNTRY
            else -> PROVINCE
        }
    }
}
