/*
 * Maps each message purpose to a fixed int code that getType returns, and the codes are not
 * contiguous.
 */
package com.zalvolio.gongpaipai.model.user;

public enum  GetMessageType {
    /**
     *0=注册<br>
     *5=授权微信<br>
     *6=钱包支付<br>
     *8=忘记密码
     */
    REGISTER(0),WX_AUTH(5),WALLET_PAY(6),FORGET_PASSWORD(8);

    private  int type;
    GetMessageType(int type){
        this.type = type;
    }
    public int getType(){
        return type;
    }
}
