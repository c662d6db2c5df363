// Stand-in for the Alipay payment SDK, a billing service served only as an AAR: it takes no payment
// and answers every order unpaid.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    /**
     * Unlike the SDK, opens no payment page; ignores isShowPayLoading.
     */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> = answer(orderInfo)

    companion object {
        /** "6001" is the SDK's status for a payment the user did not complete; only tests replace this. */
        var answer: (String) -> Map<String, String> = { mapOf("resultStatus" to "6001", "result" to "", "memo" to "unpaid") }
    }
}
