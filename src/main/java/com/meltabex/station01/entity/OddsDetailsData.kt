/*
 * Response whose data holds two nullable lists of BallOddSData, data and company.
 */
package com.meltabex.station01.entity

class OddsDetailsData : BaseResData() {
    var data: Data = Data()

    class Data {
        var data: List<BallOddSData>? = null
        var company: List<BallOddSData>? = null
    }
}
