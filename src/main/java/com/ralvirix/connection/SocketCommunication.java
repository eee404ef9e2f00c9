/*
 * Keeps one WebSocket connection per uuid and user id and posts each incoming text to EventBus as
 * a WebSocketEvent. An init overload builds the client only when none exists, then connects on a
 * background thread. The heartbeat on mHandler, connect and reconnectWs hand off to one another: a
 * failed connect or reconnect reschedules the heartbeat, a closed socket makes the heartbeat call
 * reconnectWs, and a null client is rebuilt. Call close() before init can build a new client.
 */
package com.ralvirix.connection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ralvirix.common.UserCommon;

import java.net.Socket;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket通信
 * 1.一部分为方法重载(通过传入不同参数调用重载方法)
 * 2.sendReq为发送消息的方法
 */

public class SocketCommunication {
    private String TAG = "SocketCommunication";
    private String  uuid = "",userid = "";
    public  WebClient webClient = null;
    /**
     * initSocketClient appends "<uuid>/<userId>" to this base to form the connection URI.
     */
    public String ws = "ws://" + RequestAddress.url + ":8041/websocket/";
    public Socket socket = null ;//初始化socket
    private final static long HEART_BEAT_RATE = 5000 ; //每隔5秒进行一次对长连接的心跳检测

    /**
     * connect() sets this true once connectBlocking returns, whether it succeeded or failed;
     * close() sets it false. The heartbeat keeps the connection alive only while it is true.
     */
    private Boolean listenState = false; //监听开关

    public String getUuid() {
        return uuid;
    }

    public String getUserid() {
        return userid;
    }

    public void init(Context context){
        if(webClient == null){
            uuid = "";
            // uuid was just set to the literal "", and Java interns literals, so this reference
            // check holds and a random id is always appended.
            if(uuid == "" )  uuid += getUUID();
            // When user info can't be read, the placeholder "axs" is made unique with the uuid,
            // e.g. "axs123456".
            userid = getUserId(context);
            if("axs".equals(userid)){//如果userid为axs说明userid没有进行赋值，默认给出uuid
                userid += uuid;
            }
            initSocketClient( uuid, userid, null);
        }
    }



    //入参为uuid
    public void init(Context context,String uuid){
        if(webClient == null){
            if("".equals(uuid)) uuid += getUUID();
            this.uuid =  uuid;
            userid = getUserId(context);
            if("axs".equals(userid)){//如果userid为axs说明userid没有进行赋值，默认给出uuid
                userid += uuid;
            }
            initSocketClient( uuid, userid, null);
        }
    }

    //接口提供调用
    public void init(Context context,String userId,String uuid){
        if(webClient == null){
            if("".equals(uuid)) uuid += getUUID();
            this.uuid =  uuid;
            userid = userId;
            initSocketClient( uuid, userid, null);
        }
    }

    //在这里初始化WebSocket
    private void initSocketClient(String uuid, String userId, final JSONObject message){
        URI uri = URI.create(ws + uuid + "/" + userId);
        webClient = new WebClient(uri) {
            //socket消息回调
            @Override
            public void onMessage(String request) {
                Log.e(TAG, request);
                EventBus.getDefault().post(new WebSocketEvent(request));
            }

            //socket开启回调
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // The heartbeat starts here, so it begins only after a successful open. A
                // successful reconnect also passes through onOpen and restarts it.
                super.onOpen(handshakedata);
                //设置websocket的连接超时时间为10*60秒 = 10分钟
                webClient.setConnectionLostTimeout(10 * 60);
                Log.e(TAG,"websocket连接成功,连接路径为" + uri.toString());
                try {
                    if( ! uuid.equals("")){
                        if(null !=  message){
                            message.put("userid",userId);
                            message.put("uuid",uuid);
                            message.put("cmd","GetAlreadyExistingData");
                            webClient.send(message.toString());
                        }
                    }

                    //开启心跳检测
                    mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    // socket stays null until the first open.
                    socket = super.getSocket();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        //连接WebSocket
        connect();
    }

    /**
     * Runs the send on a new thread but blocks the caller on get(), so the result is the real
     * outcome. It returns true after sending. It returns false if the client isn't open (a
     * "消息发送失败" event is also posted) or if sending or waiting throws.
     */
    public boolean sendReq(final String Req){
        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(() -> {
            try {
                if(isWebClientOpen()){
                    webClient.send(Req);
                    Log.e("sendReq:","消息发送成功2");
                }else{
                    EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
                    Log.e("sendReq:","消息发送失败");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return  true;
        });
        new Thread(futureTask).start();
        try {
            return futureTask.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isWebClientOpen(){
        return webClient!=null&&webClient.isOpen();
    }

    /**
     * 发送文件
     * @param bytes
     * @return
     */
    public boolean sendReqFile(byte[] bytes) {
        // Unlike sendReq, this sends on the calling thread.
        if( (webClient!=null) && webClient.isOpen() ){
            webClient.send(bytes);
            Log.e("sendReqFile:","消息发送成功");
            return true;
        }else{
            EventBus.getDefault().post(new WebSocketEvent("消息发送失败"));
            Log.e("sendReqFile:","消息发送失败");
            return false;
        }
    }

    //连接WebSocket方法
    private void connect() {
        new Thread() {
            @Override
            public void run() {
                try {
                    //connectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    WebClient client = webClient;
                    boolean connected = client.connectBlocking();
                    // If close() or a re-init replaced webClient while connectBlocking waited,
                    // this stale result is dropped and listenState is left unchanged.
                    if (client != webClient) return;
                    listenState = true;
                    // A failed connect never reaches onOpen, so the heartbeat is scheduled here to
                    // drive the retry.
                    if (!connected) {
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    //关闭WebSocket关闭通道
    public void close() {
        // With listenState false, a heartbeat that still fires closes the client instead of
        // rescheduling. Nulling webClient lets init build a new client.
        listenState = false;
        mHandler.removeCallbacks(heartBeatRunnable);
        if (webClient != null) {
            webClient.close();
            webClient = null;
        }
    }

    //开启重连
    private void reconnectWs() {
        // Pending heartbeats are cancelled, so only the reconnect outcome reschedules: success
        // goes through onOpen, and failure posts the heartbeat below.
        mHandler.removeCallbacks(heartBeatRunnable);
        final WebClient client = webClient;
        new Thread() {
            @Override
            public void run() {
                try {
                    //reconnectBlocking多出一个等待操作，会先连接再发送，否则未连接发送会报错
                    Log.e(TAG, "开启重连");
                    EventBus.getDefault().post(new WebSocketEvent("开启重连"));
                    if (!client.reconnectBlocking()) {
                        mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Bound to the looper of the thread that creates this object, so heartbeats run on that
     * thread.
     */
    private Handler mHandler = new Handler();

    //心跳检测
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (listenState) { //判断是否继续监听
                if (webClient != null) {
                    if (webClient.isClosed()) {
                        //如果已断开，重连
                        reconnectWs();
                        Log.d(TAG, "心跳包检测WebSocket连接状态：已关闭");
                        return;
                    } else if (webClient.isOpen()) {
                        Log.d(TAG, "心跳包检测WebSocket连接状态：已连接");
                        EventBus.getDefault().post(new WebSocketEvent("心跳包检测WebSocket连接状态：已连接"));
                    } else {
                        Log.d(TAG, "心跳包检测WebSocket连接状态：已断开");
                    }
                } else {
                    //如果webClient已为空，重新初始化连接
                    webClient = null;
                    // The rebuilt client reuses the stored uuid and userid, so it connects to the
                    // same path.
                    initSocketClient(uuid,userid,null);
                    Log.d(TAG, "心跳包检测WebSocket连接状态：client已为空，重新初始化连接");
                    return;
                }
                mHandler.postDelayed(this, HEART_BEAT_RATE );
            } else{
                    //如果listenState为false的情况下
                    //这里是人为调用的webClient.close()，所以这里不需要进行重连
                    Log.d(TAG, "主动关闭连接,不需要监听了!");
                    if (webClient != null) {
                        webClient.close();
                    }
             }
        }
    };

    /**
     * Hashes the 32 hex digits of a random UUID into an int and negates a negative hash, e.g. -5
     * becomes 5.
     */
    public static int getUUID(){
        int uuid = UUID.randomUUID().toString().replace("-","").hashCode();
        uuid = uuid < 0 ? -uuid : uuid;
        return uuid;
    }

    /**
     * Any exception from reading the user info or its "userId" key yields "axs".
     */
    private String getUserId(Context context){
        String  useId = "";
        try {
            JSONObject userJson = UserCommon.getUserInfo(context);
            useId = userJson.getString("userId");
        }catch (Exception e){
            e.printStackTrace();
            useId = "axs";
        }
        return useId;
    }
}
