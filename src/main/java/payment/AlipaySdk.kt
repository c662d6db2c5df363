/*
 * Each call starts one new thread for the blocking SDK call and answers through a Handler on the
 * main looper.
 */
package payment

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask

object AlipaySdk {
    /**
     * Runs the SDK's payment off the main thread, since payV2 blocks until the user is done, and
     * hands its PayResult to callback on the main looper; null when the SDK failed.
     */
    fun pay(activity: Activity, orderInfo: String, callback: (PayResult?) -> Unit) {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            // runCatching turns any exception from the SDK into null, so callback still runs
            // exactly once.
            val payResult = runCatching { PayResult(PayTask(activity).payV2(orderInfo, true)) }.getOrNull()
            handler.post { callback(payResult) }
        }.start()
    }
}
