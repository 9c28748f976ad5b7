/*
 * Response wrapping a single ExtUserBean, which is null until populated.
 */
package com.meltabex.station01.entity.user

import com.meltabex.station01.entity.BaseResData

class UserInfoData : BaseResData() {
    var data: ExtUserBean? = null
}
