package com.brinonor.android.bean

/**
 * The map PayTask.payV2 returns: resultStatus and result.
 */
class AliPayResult(rawResult: Map<String, String>?) {
    private val resultStatus: String? = rawResult?.get("resultStatus")
    private val result: String? = rawResult?.get("result")

    fun getResultStatus(): String? = resultStatus

    fun getResult(): String? = result
}
