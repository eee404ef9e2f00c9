/*
 * Holds the service host and port settings. It has a lazily created singleton, static fields for
 * the host and NLP port, and an enum that gives each service a display name and a default port.
 * Port lookups look first for a config file entry named after the enum constant plus "_PORT" and
 * fall back to the enum default.
 */
package edu.zenveza.LocalRpc.Api;

import edu.zenveza.LocalRpc.util.RpcConfigFile;
import edu.zenveza.LocalRpc.util.RpcLogger;

import org.apache.commons.lang3.StringUtils;

public class MathRpcConfig {
    private static MathRpcConfig _instance = null;
    private static int NLP_PORT = 9091;
    /**
     * Read once at class load from the rpc.host system property, with a fallback when it is
     * absent.
     */
    private static String SERVICE_IP_ADDRESS = System.getProperty("rpc.host", "192.168.3.10");

    public static String getServiceIpAddress() {
        return SERVICE_IP_ADDRESS;
    }

    public void setServiceIpAddress(String serviceIpAddress) {
        // This is an instance method but it writes the static field, so it affects every caller.
        // notify reads the host again on each call, while init reads it once.
        SERVICE_IP_ADDRESS = serviceIpAddress;
    }

    public void setNlpPort(int port) {
        NLP_PORT = port;
    }

    /**
     * Created on the first call, and the same instance is returned after that.
     */
    public static MathRpcConfig getInstance() {
        if (_instance == null) {
            synchronized (MathRpcConfig.class) {
                if (_instance == null) {
                    _instance = new MathRpcConfig();
                }
            }
        }
        return _instance;
    }

    public enum VisionService {
        SERVICE_MANAGE("service manage", 9090),//service manage port
        /**
         * NLP_PORT is copied when the enum is initialized, so setNlpPort only affects this
         * constant if it is called before then.
         */
        NLP_POS_SERVICE("nlp pos", NLP_PORT),//nlp pos port
        FIGURE_DETECT_SERVICE("figure detect", 9093),//figure detect port
        SYMBOL_DETECT_SERVICE("figure symbol detect", 9094),
        SYMBOL_RECOGNIZE_SERVICE("figure symbol recognize", 9095),
        LINE_CIRCLE_RECOGNIZE_SERVICE("line circle recognize", 9096),
        PRINTED_SPLIT_SERVICE("printed image text detect&recognize", 9097),
        VISION_PREPROCESS_SERVICE("vision preprocess", 9098),
        HANDWRITING_SPLIT_SERVICE("handwriting image text detect", 9099),
        HANDWRITING_FIGURE_DETECTION_SERVICE("handwriting figure detect", 9101),
        HYBRID_DETECT_SERVICE("hybrid detect legacy", 9102),
        TEXT_POLYGON_DETECT_SERVICE("text polygon detect", 9103),
        REGION_PROPOSAL_SERVICE("region proposal", 9104),
        CHINESE_TEXT_CLASSIFICATION("chinese text classification", 9105),
        TEXT_MATCH_SERVICE("text match", 9106);

        private String serviceName;
        private int port;

        VisionService(String name,  int port) {
            this.serviceName = name;
            this.port = port;
        }

        public final String getServiceName() {
            return serviceName;
        }

        public final void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }

        public final int getPort() {
            return port;
        }

        /**
         * This changes the shared enum constant for every user, yet a config file entry still
         * overrides it in getServicePort.
         */
        public final void setPort(int port) {
            this.port = port;
        }
    }

    /**
     * 根据服务名称获得对应的端口
     * @param serviceType 服务名称
     * @return 返回端口号
     */
    @Deprecated
    public int getServicePort(String serviceType) {
        // Matches the display name, not the constant name; a null or unknown name returns 0.
        for (VisionService service : VisionService.values()) {
            if (service.getServiceName().equals(serviceType)) {
                return getServicePort(service);
            }
        }
        RpcLogger.error("服务器名称错误,请检查服务名称是否正确,获取服务端端口失败！");
        return 0;
    }

    /**
     * 根据服务名称获得对应的服务类型{@link MathRpcConfig.VisionService}
     * @param serviceType 服务名称
     * @return 返回服务配置类型{@code VisionService}
     */
    public VisionService getVisionServiceByName(String serviceType) {
        if (StringUtils.isBlank(serviceType)) {
            RpcLogger.error("serviceType为空！");
            return null;
        }
        // Compares display names such as "nlp pos", not enum constant names.
        for (VisionService service : VisionService.values()) {
            if (service.getServiceName().equals(serviceType)) {
                return service;
            }
        }
        RpcLogger.error("服务器名称错误,请检查服务名称是否正确,获取服务端端口失败！");
        return null;
    }

    /**
     * 根据{@link MathRpcConfig.VisionService} 类型获取对应端口
     * 查找配置文件，获得端口号
     */
    public int getServicePort(VisionService service) {
        // For example, SERVICE_MANAGE looks up SERVICE_MANAGE_PORT, where " 9190 " gives 9190 and
        // "abc" logs an error and falls back to 9090.
        String portName = service.name() + "_PORT";
        String value = RpcConfigFile.getConfigValue(portName);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ex) {
                RpcLogger.error(String.format("配置文件转换错误,请检查配置文件,%s服务使用了默认配置!", service.name()));
            }
        }
        return service.getPort();
    }
}
