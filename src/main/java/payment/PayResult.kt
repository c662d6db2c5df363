/*
 * Reads payV2's map by key; a null map, or a missing key, leaves the field null.
 */
package payment

/**
 * The Alipay SDK's answer to a payment, as PayTask.payV2 returns it.
 */
class PayResult(rawResult: Map<String, String>?) {
    /** "9000" when the payment went through. */
    val resultStatus: String? = rawResult?.get("resultStatus")
    val result: String? = rawResult?.get("result")
}
