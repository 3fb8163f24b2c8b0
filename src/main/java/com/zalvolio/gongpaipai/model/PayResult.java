package com.zalvolio.gongpaipai.model;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果：resultStatus（"9000" 为支付成功）、result 和 memo。
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
