package com.calmelin.world.model

/** The detail levels the map can show. */
enum class Layer { COUNTRY, PROVINCE, LAKE, MARINE }
