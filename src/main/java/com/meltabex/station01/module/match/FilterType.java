package com.meltabex.station01.module.match;

/**
 * Four filter categories; ordinals follow the order All, Hot, NBA, Diy.
 */
public enum FilterType {
   All,
   Hot,
   NBA,
   Diy
}
