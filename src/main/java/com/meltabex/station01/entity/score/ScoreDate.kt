/*
 * An immutable pair of date and day strings, neither of which is nullable.
 */
package com.meltabex.station01.entity.score

class ScoreDate(val date: String, val day: String)
