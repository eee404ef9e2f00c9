/*
 * Thin wrapper over the generated Thrift client that maps watchdog to watchdogs and calculatePos
 * to calcu_pos. TException propagates to the caller unchanged.
 */
package edu.zenveza.LocalRpc.util;

import edu.zenveza.LocalRpc.ThriftGenerated.RpcClientApi;

import org.apache.thrift.TException;

public class ThriftRpcClient {
    private RpcClientApi.Client client;

    public ThriftRpcClient(RpcClientApi.Client rpcClientApiClient) {
        client = rpcClientApiClient;
    }

    public final String watchdog(String param) throws TException {
        return client.watchdogs(param);
    }

    public final String calculatePos(String param) throws TException {
        return client.calcu_pos(param);
    }
}
