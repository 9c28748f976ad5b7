/*
 * Response whose data holds an img string, empty by default, and a nullable key.
 */
package com.meltabex.station01.entity

class Base64ResultData : BaseResData() {
    var data: Data = Data()

    class Data {
        var img: String = ""
        var key: String? = null
    }
}
