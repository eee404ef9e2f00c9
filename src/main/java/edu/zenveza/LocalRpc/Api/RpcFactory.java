/*
 * Keeps one initialized client per service in a static map. A get call returns the cached client
 * or creates and caches a new one. A failed creation returns null and caches nothing, so the next
 * call tries again.
 */
package edu.zenveza.LocalRpc.Api;

import edu.zenveza.LocalRpc.util.RpcLogger;

import java.util.HashMap;
import java.util.Map;

public class RpcFactory
{
    private static final Map<MathRpcConfig.VisionService, MathLocalRpcApi> startedService = new HashMap<>();

    public static MathLocalRpcApi getMathLocalRpcApi(MathRpcConfig.VisionService service)
    {
        return startedService.get(service) != null?
                startedService.get(service) :
                createMathLocalRpcApi(service);
    }

    /**
     * 创建提供服务的对象
     */
    public static MathLocalRpcApi createMathLocalRpcApi(MathRpcConfig.VisionService service)
    {
        MathLocalRpcApi localRpcApi = new MathLocalRpcApi();
        if (!localRpcApi.initRpcService(service))
        {
            RpcLogger.error(String.format("%s服务初始化失败！", service.name()));
            return null;
        }
        // Calling createMathLocalRpcApi directly replaces any client already cached for that
        // service.
        startedService.put(service, localRpcApi);
        return localRpcApi;
    }
}
