/*
 * Response for the match_follow_list request in MainActivity; its data may be null.
 */
package com.meltabex.station01.entity.score

import com.meltabex.station01.entity.BaseResData

class BallScoreData : BaseResData() {
    var data: List<BallEntity>? = null
}
