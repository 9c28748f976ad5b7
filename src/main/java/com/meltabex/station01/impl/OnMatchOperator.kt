/*
 * Single action hook; BallInfoActivity implements it by opening UserDetailsActivity.
 */
package com.meltabex.station01.impl

interface OnMatchOperator {
    fun setMatchOperator()
}
