/*
 * Three importance levels, ordered HIGH, NORMAL, LOW by ordinal.
 */
package com.meltabex.station01.module

enum class NotificationImportance { HIGH, NORMAL, LOW }
