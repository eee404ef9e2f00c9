/*
 * Shared, mutable static state for canvas gestures: nowStatus holds one of the integer status
 * codes below and starts at IDLE, and every caller reads and changes these same global values.
 */
package com.ralvirix.processviewfragment.graph;

public class StatusInfo {
    public static int IDLE = 0; //闲置
    public static int DRAG_START = 1; //选中节点开始拖拽
    public static int DRAG_GING = 2;
    public static int MOVE_START = 3; //选中画布开始拖动
    public static int MOVING = 4; //拖动画布过程中
    public static int SUO_START = 5; //选中节点开始缩放
    public static int SUOFANG_ING = 6; //缩放中
    public static int FANG_START = 7; //选中节点开始放大
    public static int nowStatus = StatusInfo.IDLE; //默认闲置状态
    public static double[][] SUOFANG_firstPosition = new double[2][2]; //缩放起始时的两点坐标

    public static double maxScale = 2; //缩放上限
    public static double minScale = 0.6; //缩放下限
    public static double scaleStep = 0.1;

    /**
     * Defaults to 0 until assigned.
     */
    public static int dragTargetId;

    public static double[] mouseLastPosition = new double[2]; //上一次鼠标位置
}
