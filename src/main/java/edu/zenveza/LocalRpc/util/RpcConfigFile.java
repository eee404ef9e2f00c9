package edu.zenveza.LocalRpc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class RpcConfigFile
{
    public static String getConfigValue(String key)
    {
        File file = new File("math-local-rpc", "RPC.conf");
        if (!file.exists()) {
            RpcLogger.info("未找到配置文件,使用默认配置");
            return null;
        }
        FileReader verifyReader = null;
        try
        {
            verifyReader = new FileReader(new File("math-local-rpc", "RPC.conf"));
            BufferedReader in = new BufferedReader(verifyReader);
            String line;
            while ((line = in.readLine()) != null) {
                // The file is reread on every call and the first line starting with key wins; one
                // separator is skipped, so NLP_POS_SERVICE_PORT=9091 gives 9091.
                if (line.startsWith(key)) {
                    return line.substring(key.length() + 1);
                }
            }
        } catch (IOException ex) {
            RpcLogger.info("读取配置文件异常,使用默认配置");
            return null;
        }
        RpcLogger.info(String.format("配置文件未找到字段[%s]使用默认配置", key));
        return null;
    }
}
