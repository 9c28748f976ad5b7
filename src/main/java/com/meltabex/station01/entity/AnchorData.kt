/*
 * Response carrying uid, member_id, face and nickname under data.detail; both nested levels start
 * as non-null objects.
 */
package com.meltabex.station01.entity

class AnchorData : BaseResData() {
    var data: Data = Data()

    class Data {
        var detail: Detail = Detail()
    }

    class Detail {
        var uid: String? = null
        var member_id: String? = null
        var face: String? = null
        var nickname: String? = null
    }
}
