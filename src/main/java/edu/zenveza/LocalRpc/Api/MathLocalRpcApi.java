/*
 * Connects to one Thrift service through two kinds of connection. The public initRpcService
 * overloads turn a service name or enum into a port and first send a start request over a
 * short-lived connection to the manage port. They then open a lasting connection to the service
 * port, start the watchdog pings and send one warm-up request. callRpcService wraps a message in a
 * JSON envelope, or serializes an input object with fastjson, and sends it through the
 * synchronized callServer. callServer is shared by caller threads and the ping timer, and all of
 * them use curClient. When pings keep failing, notify sends the service port number to the manage
 * port.
 */
package edu.zenveza.LocalRpc.Api;

import com.alibaba.fastjson.JSON;

import edu.zenveza.LocalRpc.ThriftGenerated.RpcClientApi;
import edu.zenveza.LocalRpc.util.RpcLogger;
import edu.zenveza.LocalRpc.util.ThriftRpcClient;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class MathLocalRpcApi {

    /**
     * Ping failures left before a restart request; per instance, guarded by callServer's lock.
     */
    private int counter = 3;
    /**
     * Shared client. startRpcService first sets it to a manage-port client, and
     * initRpcService(String, int) then replaces it with the service-port client, which every later
     * call uses. It stays null until an init attempt runs, which callRpcService checks for.
     */
    ThriftRpcClient curClient;
    /**
     * Ping timer of this instance; it is replaced each time initRpcService(String, int) runs.
     */
    private Timer timer;

    /**
     * 通过服务类型名称初始化
     *
     * @param serviceType 服务名称
     * @return 是否初始化成功
     */
    public boolean initRpcService(String serviceType) {
        // Blank or unknown names give null, and the enum overload turns that into false.
        MathRpcConfig.VisionService service = MathRpcConfig.getInstance().getVisionServiceByName(serviceType);
        return initRpcService(service);
    }

    /**
     * 根据服务类型初始化
     *
     * @param service 服务类型
     * @return 是否初始化成功
     */
    public boolean initRpcService(MathRpcConfig.VisionService service) {
        if (service == null) {
            return false;
        }
        // The config file entry named after the enum constant with "_PORT" wins, and otherwise the
        // enum default is used.
        int servicePort = MathRpcConfig.getInstance().getServicePort(service);
        return initRpcService(servicePort);
    }

    /**
     * 通过端口号初始化
     *
     * @param servicePort 连接端口
     * @return 是否初始化成功
     */
    private boolean initRpcService(int servicePort) {
        String serviceIpAddress = MathRpcConfig.getServiceIpAddress();

        int manageServicePort = MathRpcConfig.getInstance().getServicePort(MathRpcConfig.VisionService.SERVICE_MANAGE);
        System.out.println("服务启动" + " -->连接ip:" + serviceIpAddress + "端口:" + servicePort);
        try {
            // Only an exception thrown out of this call makes init return false here.
            startRpcService(serviceIpAddress, manageServicePort);
            RpcLogger.info(String.format("打开与服务端管理端口的连接,ip:%s:%s", serviceIpAddress, manageServicePort));

        } catch (Exception ex) {
            ex.printStackTrace();
            RpcLogger.error("RPC启动异常！");
            return false;
        }
        // The overall result depends only on opening the service-port connection.
        boolean res = initRpcService(serviceIpAddress, servicePort);
        RpcLogger.info(String.format("打开与服务端的连接,ip:%s:%s", serviceIpAddress, servicePort));
        return res;
    }

    /**
     * 启动服务
     *
     * @param ip         服务端ip
     * @param managePort 管理端口
     * @return 是否启动成功
     */
    private boolean startRpcService(String ip, int managePort) {
        TTransport transport;
        TBinaryProtocol protocol;
        try {
            transport = new TSocket(ip, managePort);

            protocol = new TBinaryProtocol(transport);
            curClient = new ThriftRpcClient(new RpcClientApi.Client(protocol));
            RpcLogger.info(String.format("打开连接:%s:%s", ip, managePort));
            transport.open();
        } catch (TTransportException e) {
            e.printStackTrace();
            RpcLogger.error("RPC启动异常！");
            return false;
        }
        // The start request carries the manage port number as the model value, e.g. 9090 gives
        // {"deepLearningModels": [{"model": "9090"}]}.
        String ct = "{\"deepLearningModels\": [{\"model\": \"" + managePort + "\"}]}";
        try {
            curClient.calculatePos(ct);
        } catch (TException e) {
            e.printStackTrace();
            RpcLogger.error("RPC启动失败！");
            transport.close();
            return false;
        }
        // The manage connection is used for a single request and closed on both the success and
        // failure paths.
        transport.close();
        return true;
    }

    /**
     * 请求服务
     *
     * @param action 请求内容
     * @param type   调用服务的方法
     * @param port   端口号
     * @return 返回服务计算结果
     */
    private synchronized String callServer(String action, int type, int port) {
        String result;
        switch (type) {
            case 1:
                try {
                    result = curClient.watchdog("ping");
                    // Each successful ping gives back one failure credit, up to 3, e.g. 1 becomes
                    // 2.
                    if (counter < 3) {
                        counter++;
                    }
                    return result;
                } catch (TException e) {
                    e.printStackTrace();
                    // Starting from 3, three failures in a row count down 2, 1, 0 and trigger
                    // notify. A successful notify resets the counter to 3. If notify throws, the
                    // counter stays at or below 0, so the next failed ping calls notify again.
                    if (--counter <= 0) {
                        try {
                            notify(port);
                            RpcLogger.info("服务重启成功");
                            counter = 3;
                        } catch (TException e1) {
                            e1.printStackTrace();
                            RpcLogger.error("RPC启动异常");
                        }
                    }
                    return null;
                }
            case 2:
                try {
                    result = curClient.calculatePos(action);
                    return result;
                } catch (TException e) {
                    e.printStackTrace();
                    return null;
                }
        }
        return null;
    }

    /**
     * 根据服务端ip和端口 初始化服务端与java客户端的手持
     *
     * @param ip   服务端ip
     * @param port 服务端端口
     */
    private boolean initRpcService(String ip, int port) {
        TTransport transport;
        TBinaryProtocol protocol;
        try {
            transport = new TSocket(ip, port);
            protocol = new TBinaryProtocol(transport);
            curClient = new ThriftRpcClient(new RpcClientApi.Client(protocol));
            RpcLogger.info("打开与服务端业务端口的连接");
            transport.open();

            // First ping runs at once, then every 3000 ms, on a daemon Timer thread per
            // instance; a previous timer of this instance is cancelled.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    callServer("ping", 1, port);
                }
            };
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer(true);
            timer.schedule(task, 0, 3000);

            // preheat
            String warmUp = "{\"deepLearningModels\": [{\"model\": \"001\",\"content\": \"\"}]}";
            // callServer catches its own TException and returns null, so a failed warm-up does not
            // make init fail.
            callServer(warmUp, 2, -1);

        } catch (Exception e) {
            e.printStackTrace();
            RpcLogger.error("RPC启动异常");
            return false;
        }
        return true;
    }

    /**
     * 向服务请求计算
     *
     * @param msg 计算参数
     * @return 服务计算结果
     */
    public String callRpcService(String msg) {
        String res = null;
        if (msg != null && curClient != null) {
            // msg is inserted as is, so it must already be valid inside a JSON string literal;
            // e.g. abc gives {"deepLearningModels": [{"model": "001","content": "abc"}]}.
            String ct = "{\"deepLearningModels\": [{\"model\": \"001\",\"content\": \"" + msg + "\"}]}";
            try {
                RpcLogger.info("服务请求提交到线程池" + System.currentTimeMillis());
                res = callServer(ct, 2, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
                RpcLogger.error("调用服务异常");
            }
        }
        return res;
    }

    /**
     * 请求服务
     *
     * @param input 输入参数
     * @return 服务结果
     */
    public String callRpcService(ServiceInput input) {
        String res = null;
        if (input != null && curClient != null) {
            try {
                RpcLogger.info("服务请求提交");
                // fastjson serializes the input's bean properties into the request text.
                res = callServer(JSON.toJSONString(input), 2, -1);
            } catch (Exception ex) {
                ex.printStackTrace();
                RpcLogger.error("调用服务异常");
            }
        }
        return res;
    }

    /**
     * Opens a new connection to the manage port on the configured ip and sends this port number
     * through watchdog; failures surface as TException.
     */
    private void notify(int port) throws TException {
        String serviceIpAddress = MathRpcConfig.getServiceIpAddress();
        TTransport transport;
        TBinaryProtocol protocol;
        transport = new TSocket(serviceIpAddress, MathRpcConfig.getInstance().getServicePort(MathRpcConfig.VisionService.SERVICE_MANAGE));
        protocol = new TBinaryProtocol(transport);
        ThriftRpcClient rpc = new ThriftRpcClient(new RpcClientApi.Client(protocol));
        try {
            transport.open();
            // The restart request carries the service port number as text, e.g. "9091".
            rpc.watchdog(String.valueOf(port));
        } finally {
            transport.close();
        }
    }
}
