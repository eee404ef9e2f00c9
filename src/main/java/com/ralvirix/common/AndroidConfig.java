package com.ralvirix.common;

/**
 * 全局状态（各页面共用的静态配置）
 * 字符串字段会被switch/equals使用，初始值均不为null
 */
public class AndroidConfig {
    //图谱类型：general / chapterexercise / chaptertest
    public static String AtlasType = "";
    //当前年级教材
    public static String Grade = "七年级上册";
    //是否已开启过程查看（姓名+身份证校验通过）
    public static boolean control = false;
    //是否从错题本进入
    public static boolean enteringError = false;
    //是否已加载用户信息
    public static boolean haveUser = false;
    public static boolean oneOrTwo = false;
    //备课操作：prepare / releaseWork / examineWork
    public static String prepare = "";
    //业务类型：subTypeCorrect / subTypeSolve / subTypeAnalysis
    public static String processType = "";
    //验证码剩余等待秒数，0表示可以再次获取
    public static int verifyCodeTime = 0;
}
