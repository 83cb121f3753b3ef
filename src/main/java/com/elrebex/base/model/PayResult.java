/*
 * Copies the resultStatus and result entries out of a raw result map into fields that can only be
 * read.
 */
package com.elrebex.base.model;

import java.util.Map;

/**
 * 支付宝支付结果
 */
public class PayResult
{
    private String resultStatus;
    private String result;

    /**
     * A key that is absent leaves its field null; a null map throws NullPointerException.
     */
    public PayResult(Map<String, String> rawResult)
    {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus()
    {
        return resultStatus;
    }

    public String getResult()
    {
        return result;
    }
}
