/*
 * Copies the two known keys out of the raw payment map into read-only fields.
 */
package com.zalvolio.gongpaipai.model;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果：resultStatus（"9000" 为支付成功）和 result。
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            // A null map leaves both fields null.
            return;
        }
        // A missing key also gives null, so compare as "9000".equals(getResultStatus()).
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
