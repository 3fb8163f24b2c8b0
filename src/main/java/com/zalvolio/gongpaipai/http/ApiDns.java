/*
 * Resolves API host names through OkHttp's system DNS, returning its addresses or its
 * UnknownHostException unchanged.
 */
package com.zalvolio.gongpaipai.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * 接口域名解析，交给系统解析器。
 */
public class ApiDns implements Dns {

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return Dns.SYSTEM.lookup(hostname);
    }
}
