package com.ralvirix.review.wxapi.bean;

import com.tencent.mm.opensdk.openapi.IWXAPI;

/** The WeChat API instance the screens register (regToWX) and the share and login code use. */
public class Constant {
    public static IWXAPI iwxapi;
}
