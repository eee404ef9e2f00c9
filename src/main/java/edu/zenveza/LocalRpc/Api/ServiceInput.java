package edu.zenveza.LocalRpc.Api;

/**
 * 服务输入参数接口
 * 标记接口，所有服务输入类需要继承此接口{@code ServiceInput}
 */
public interface ServiceInput
{

}
