// Stand-in for the UnionPay SDK's UPSEInfoResp: the answer codes of its phone-wallet (SE) pay
// information query; only the code the SDK-internal class c uses.
package com.unionpay;

public class UPSEInfoResp {
    public static final String ERROR_TIMEOUT = "04";
}
