/*
 * Stand-in for the local vision RPC services (edu.zenveza.LocalRpc, MathRpcConfig.VisionService),
 * which can't be had: a Thrift RpcClientApi server (plain socket, binary protocol) on each given
 * port of one loopback address. watchdogs answers "ok" and keeps what it got. calcu_pos on the
 * region proposal port (9104) reads the base64 image of the request and answers the bounds of its
 * lines of dark pixels, {"printed":[[x0,y0,x1,y1]…],"handwriting":[…],"height":H,"width":W} (dark
 * pixels where blue stands out are handwriting, other dark pixels printed), or "null" without an
 * image; on the other ports it answers the port and the model names it was sent. A request that is
 * no JSON fails the call.
 * Run on its own (test classpath): java -cp target/test-classes:target/classes:<deps> rpcstandin.RpcStandIn
 * (address from -Drpc.host, default 127.0.0.1; every port 9090-9106).
 */
package rpcstandin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import edu.zenveza.LocalRpc.ThriftGenerated.RpcClientApi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.apache.thrift.TException;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

public class RpcStandIn {
    public static final int REGION_PROPOSAL_PORT = 9104;
    /** Everything watchdogs was sent, in order, as "port:param". */
    public final List<String> watchdogs = Collections.synchronizedList(new ArrayList<>());
    /** Everything calcu_pos was sent, in order, as "port:request". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** While set, watchdogs("ping") fails, as a service that stopped answering. */
    public volatile boolean failPings;
    private final List<TServer> servers = new ArrayList<>();

    public static RpcStandIn start(String host, int... ports) throws Exception {
        if (!host.startsWith("127.")) throw new IllegalArgumentException("loopback only: " + host);
        RpcStandIn standIn = new RpcStandIn();
        for (int port : ports) {
            TServerSocket socket = new TServerSocket(new InetSocketAddress(host, port));
            TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                    .processor(new RpcClientApi.Processor<>(standIn.handler(port)))
                    .executorService(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "rpc-stand-in-" + port);
                        t.setDaemon(true);
                        return t;
                    })));
            Thread thread = new Thread(server::serve, "rpc-stand-in-accept-" + port);
            thread.setDaemon(true);
            thread.start();
            standIn.servers.add(server);
        }
        return standIn;
    }

    public void stop() {
        for (TServer server : servers) server.stop();
    }

    private RpcClientApi.Iface handler(final int port) {
        return new RpcClientApi.Iface() {
            @Override
            public String watchdogs(String param) throws TException {
                watchdogs.add(port + ":" + param);
                if (failPings && "ping".equals(param)) throw new TException("service not answering");
                return "ok";
            }

            @Override
            public String calcu_pos(String param) throws TException {
                requests.add(port + ":" + param);
                JSONObject request;
                try {
                    request = JSON.parseObject(param);
                } catch (RuntimeException e) {
                    throw new TException("request is no JSON: " + param);
                }
                JSONArray models = request.getJSONArray("deepLearningModels");
                if (port == REGION_PROPOSAL_PORT) {
                    return proposeRegions(models.getJSONObject(0).get("content"));
                }
                JSONArray names = new JSONArray();
                for (int i = 0; i < models.size(); i++) names.add(models.getJSONObject(i).getString("model"));
                JSONObject reply = new JSONObject();
                reply.put("port", port);
                reply.put("models", names);
                return reply.toJSONString();
            }
        };
    }

    /** content is {"imgData": base64, "type": …} or the base64 text itself. */
    static String proposeRegions(Object content) throws TException {
        String data = content instanceof JSONObject ? ((JSONObject) content).getString("imgData") : (String) content;
        if (data == null || data.isEmpty()) return "null";
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1))));
        } catch (Exception e) {
            image = null;
        }
        if (image == null) throw new TException("not an image");
        int w = image.getWidth(), h = image.getHeight();
        JSONObject reply = new JSONObject();
        reply.put("printed", lines(image, false));
        reply.put("handwriting", lines(image, true));
        reply.put("height", h);
        reply.put("width", w);
        return reply.toJSONString();
    }

    /** Bounds of each band of consecutive rows holding dark pixels of the one kind. */
    private static JSONArray lines(BufferedImage image, boolean handwriting) {
        JSONArray boxes = new JSONArray();
        int x0 = Integer.MAX_VALUE, x1 = -1, y0 = -1;
        for (int y = 0; y <= image.getHeight(); y++) {
            int rowMin = Integer.MAX_VALUE, rowMax = -1;
            for (int x = 0; y < image.getHeight() && x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                boolean dark = (r + g + b) / 3 < 128;
                boolean blue = b > r + 60 && b > g + 60;
                if (handwriting ? blue : dark && !blue) {
                    rowMin = Math.min(rowMin, x);
                    rowMax = Math.max(rowMax, x);
                }
            }
            if (rowMax >= 0) {
                if (y0 < 0) y0 = y;
                x0 = Math.min(x0, rowMin);
                x1 = Math.max(x1, rowMax);
            } else if (y0 >= 0) {
                JSONArray box = new JSONArray();
                box.add(x0);
                box.add(y0);
                box.add(x1);
                box.add(y - 1);
                boxes.add(box);
                x0 = Integer.MAX_VALUE;
                x1 = -1;
                y0 = -1;
            }
        }
        return boxes;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("rpc.host", "127.0.0.1");
        int[] ports = new int[17];
        for (int i = 0; i < ports.length; i++) ports[i] = 9090 + i;
        start(host, ports);
        System.out.println("RPC stand-in on " + host + ":9090-9106");
        Thread.currentThread().join();
    }
}
